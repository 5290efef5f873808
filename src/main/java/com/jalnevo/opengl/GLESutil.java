package com.jalnevo.opengl;

import com.jalnevo.ThetaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for OpenGL ES; the private constructor blocks instances.
 */
public class GLESutil {

    private GLESutil() {

    }

    /**
     * Read a shader source from the application's assets.
     *
     * @param fileName asset file name, for example "movieprime.vsh"
     * @return the source text (UTF-8)
     * @throws IOException if the asset cannot be read
     */
    public static String loadShader(String fileName) throws IOException {
        InputStream in = ThetaApplication.getInstance().getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
