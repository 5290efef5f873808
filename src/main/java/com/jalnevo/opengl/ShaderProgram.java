package com.jalnevo.opengl;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * A linked vertex and fragment shader pair. Subclasses enable the attribute and uniform names they
 * use once, and then address them by name. Every method must run on the GL thread.
 */
public class ShaderProgram {

    private final int program;
    private final Map<String, Integer> attribHandles = new HashMap<String, Integer>();
    private final Map<String, Integer> uniformHandles = new HashMap<String, Integer>();

    /**
     * Compile both sources and link them.
     *
     * @param vertexSource   vertex shader source
     * @param fragmentSource fragment shader source
     * @throws OpenGLException if compiling or linking fails
     */
    public ShaderProgram(String vertexSource, String fragmentSource) throws OpenGLException {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new OpenGLException("glCreateProgram failed.");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders stay alive while attached, so they can be flagged for deletion now.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new OpenGLException("Failed to link the program: " + log);
        }
    }

    /** Use this program for the following draws (glUseProgram). */
    public void attach() {
        GLES20.glUseProgram(program);
    }

    /**
     * Look up an attribute and enable its vertex array.
     *
     * @throws OpenGLException if the program has no active attribute of that name
     */
    public void enableAttribHandle(String name) throws OpenGLException {
        int handle = GLES20.glGetAttribLocation(program, name);
        if (handle < 0) {
            throw new OpenGLException("No attribute " + name);
        }
        GLES20.glEnableVertexAttribArray(handle);
        attribHandles.put(name, handle);
    }

    /**
     * Look up a uniform.
     *
     * @throws OpenGLException if the program has no active uniform of that name
     */
    public void enableUniformHandle(String name) throws OpenGLException {
        int handle = GLES20.glGetUniformLocation(program, name);
        if (handle < 0) {
            throw new OpenGLException("No uniform " + name);
        }
        uniformHandles.put(name, handle);
    }

    /** The location of an enabled attribute, -1 for a name never enabled. */
    public int getAttribHandle(String name) {
        Integer handle = attribHandles.get(name);
        return handle == null ? -1 : handle;
    }

    /** The location of an enabled uniform, -1 for a name never enabled (GL ignores -1). */
    public int getUniformHandle(String name) {
        Integer handle = uniformHandles.get(name);
        return handle == null ? -1 : handle;
    }

    /** Set a mat4 uniform from 16 column-major values. The program must be attached. */
    public void setUniformMatrix4(String name, float[] matrix) {
        GLES20.glUniformMatrix4fv(getUniformHandle(name), 1, false, matrix, 0);
    }

    /** Set a bool uniform. The program must be attached. */
    public void setUniform(String name, boolean value) {
        GLES20.glUniform1i(getUniformHandle(name), value ? 1 : 0);
    }

    private static int compile(int type, String source) throws OpenGLException {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new OpenGLException("glCreateShader failed.");
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new OpenGLException("Failed to compile a shader: " + log);
        }
        return shader;
    }
}
