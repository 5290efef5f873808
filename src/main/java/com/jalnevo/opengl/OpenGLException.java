package com.jalnevo.opengl;

/**
 * Thrown when OpenGL ES refuses a shader, a program or a name the code asks for.
 */
public class OpenGLException extends Exception {

    public OpenGLException(String message) {
        super(message);
    }
}
