package com.jalnevo.movie;

import android.opengl.GLES20;

import com.jalnevo.opengl.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A UV sphere around the viewer carrying an equirectangular texture. Seen from the centre with no
 * turn, the viewer looks down -z at the middle of the picture (u 0.5); u grows to the right and v
 * from 0 at the bottom pole to 1 at the top, as a SurfaceTexture's transform matrix expects. A still
 * uploaded with Texture.setBitmap has its top row at v 0, so a still shader samples (u, 1 - v).
 */
public class Sphere {

    private static final int STACKS = 64;
    private static final int SLICES = 128;
    private static final float RADIUS = 10f;

    private final int textureHandle;
    private final int vertexHandle;
    private final int uvHandle;
    private final Texture texture;
    private final FloatBuffer vertices;
    private final FloatBuffer uvs;
    private final ShortBuffer indices;
    private final int indexCount;

    /**
     * @param textureHandle location of the sampler uniform
     * @param vertexHandle  location of the position attribute (vec3 or vec4)
     * @param uvHandle      location of the texture coordinate attribute (vec2)
     * @param texture       the picture
     */
    public Sphere(int textureHandle, int vertexHandle, int uvHandle, Texture texture) {
        this.textureHandle = textureHandle;
        this.vertexHandle = vertexHandle;
        this.uvHandle = uvHandle;
        this.texture = texture;

        int columns = SLICES + 1;
        float[] position = new float[(STACKS + 1) * columns * 3];
        float[] uv = new float[(STACKS + 1) * columns * 2];
        int p = 0;
        int t = 0;
        for (int stack = 0; stack <= STACKS; stack++) {
            float v = (float) stack / STACKS;
            double latitude = Math.PI * (v - 0.5);
            for (int slice = 0; slice <= SLICES; slice++) {
                float u = (float) slice / SLICES;
                double longitude = 2 * Math.PI * (u - 0.5);
                position[p++] = (float) (RADIUS * Math.cos(latitude) * Math.sin(longitude));
                position[p++] = (float) (RADIUS * Math.sin(latitude));
                position[p++] = (float) (-RADIUS * Math.cos(latitude) * Math.cos(longitude));
                uv[t++] = u;
                uv[t++] = v;
            }
        }
        short[] index = new short[STACKS * SLICES * 6];
        int i = 0;
        for (int stack = 0; stack < STACKS; stack++) {
            for (int slice = 0; slice < SLICES; slice++) {
                short a = (short) (stack * columns + slice);
                short b = (short) (a + columns);
                index[i++] = a;
                index[i++] = b;
                index[i++] = (short) (a + 1);
                index[i++] = (short) (a + 1);
                index[i++] = b;
                index[i++] = (short) (b + 1);
            }
        }
        vertices = newFloatBuffer(position);
        uvs = newFloatBuffer(uv);
        indices = ByteBuffer.allocateDirect(index.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(index).position(0);
        indexCount = index.length;
    }

    /** Bind the texture and draw the sphere with the attached shader program. */
    public void draw() {
        texture.bind();
        GLES20.glUniform1i(textureHandle, texture.getUnitIndex());
        GLES20.glEnableVertexAttribArray(vertexHandle);
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(uvHandle);
        GLES20.glVertexAttribPointer(uvHandle, 2, GLES20.GL_FLOAT, false, 0, uvs);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices);
    }

    private static FloatBuffer newFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
