package com.jalnevo.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * One texture name bound to a fixed texture unit: GL_TEXTURE_EXTERNAL_OES for a movie fed
 * through a SurfaceTexture, or GL_TEXTURE_2D for a still uploaded from a Bitmap. Every method
 * must run on the GL thread.
 */
public class Texture {

    private final int target;
    private final int unit;
    private final int name;

    /**
     * Create the texture with linear filtering and clamped edges.
     *
     * @param target texture target, for example GLES11Ext.GL_TEXTURE_EXTERNAL_OES
     * @param unit   texture unit, for example GLES20.GL_TEXTURE0
     * @throws OpenGLException if no texture name is available
     */
    public Texture(int target, int unit) throws OpenGLException {
        this.target = target;
        this.unit = unit;
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        if (names[0] == 0) {
            throw new OpenGLException("glGenTextures failed.");
        }
        this.name = names[0];
        bind();
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** A SurfaceTexture that streams into this (external OES) texture. */
    public SurfaceTexture newSurfaceTexture() {
        return new SurfaceTexture(name);
    }

    /** Upload a still into this (GL_TEXTURE_2D) texture. The bitmap's top row lands at t 0. */
    public void setBitmap(Bitmap bitmap) {
        bind();
        GLUtils.texImage2D(target, 0, bitmap, 0);
    }

    /** Bind the texture to its unit. */
    public void bind() {
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(target, name);
    }

    /** The unit index a sampler uniform takes: 0 for GL_TEXTURE0. */
    public int getUnitIndex() {
        return unit - GLES20.GL_TEXTURE0;
    }
}
