/*
 * Builds the still-image shader program from two asset sources and registers its two attributes
 * and three uniforms by name. The renderer hands the handle getters to the sphere once, then each
 * frame calls attach() before updateMatrix(), which fills and uploads the view and projection
 * matrices.
 */
package com.jalnevo.photo;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.ShaderProgram;
import com.jalnevo.opengl.SightPosition;

import java.io.IOException;

/**
 * The still-image shader pair. Uniform and attribute names must match those declared in the two
 * shader assets, or the enable calls below cannot find them.
 */
public class PhotoShader extends ShaderProgram {

    private static final String VSH_FILE = "photo.vsh";
    private static final String FSH_FILE = "photo.fsh";
    private static final String MODEL_MATRIX = "u_MMatrix";
    private static final String PROJECTION_MATRIX = "u_PMatrix";
    private static final String ATTRIB_POSITION = "a_Position";
    private static final String ATTRIB_UV = "a_UV";
    private static final String TEXTURE = "u_Tex";

    private static final float NEAR_CLIP_DEFAULT = 0.1f;
    private static final float FAR_CLIP_DEFAULT = 100f;

    /**
     * Both arrays are refilled on every updateMatrix call before upload, so the one pair serves
     * all frames.
     */
    private final float[] mMatrix = new float[16];
    private final float[] pMatrix = new float[16];

    public PhotoShader() throws IOException, OpenGLException {
        super(
                GLESutil.loadShader(VSH_FILE),
                GLESutil.loadShader(FSH_FILE));
        // A missing or inactive name throws here, so every getter below returns a real location,
        // never -1.
        enableAttribHandle(ATTRIB_POSITION);
        enableAttribHandle(ATTRIB_UV);
        enableUniformHandle(MODEL_MATRIX);
        enableUniformHandle(PROJECTION_MATRIX);
        enableUniformHandle(TEXTURE);
    }

    public int getTextureHandle() {
        return getUniformHandle(TEXTURE);
    }

    public int getUVHandle() {
        return getAttribHandle(ATTRIB_UV);
    }

    public int getVertexHandle() {
        return getAttribHandle(ATTRIB_POSITION);
    }

    /**
     * The program must already be attached, because the uniform uploads go to the program
     * currently in use; frameSize 0 lets the angle span the viewport height.
     */
    public void updateMatrix(SightPosition sight, int frameSize, int width, int height) {
        sight.fillPerspective(pMatrix, frameSize, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        sight.fillSight(mMatrix);
        setUniformMatrix4(MODEL_MATRIX, mMatrix);
        setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }
}
