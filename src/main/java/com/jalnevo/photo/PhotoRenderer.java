package com.jalnevo.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.jalnevo.movie.Sphere;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.SightPosition;
import com.jalnevo.opengl.Texture;
import com.jalnevo.util.Logger;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws an equirectangular still on the sphere, seen from the sight. The picture is decoded on the
 * GL thread when the surface is created, scaled down by powers of two until it fits the largest
 * texture the GL accepts.
 */
public class PhotoRenderer implements GLSurfaceView.Renderer {

    private static final Logger LOG = new Logger("PhotoRenderer");

    private final SightPosition sight;
    private final File image;

    private PhotoShader shader;
    private Sphere sphere;
    private int width = 0;
    private int height = 0;
    private int verticalHeight = 0;

    public PhotoRenderer(SightPosition sight, File image) {
        this.sight = sight;
        this.image = image;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LOG.d("onSurfaceCreated: " + gl.getClass());
        // A recreated context loses every GL object, so the shader, texture and sphere are built
        // again. A failure leaves the sphere null and the frames black.
        sphere = null;
        try {
            shader = new PhotoShader();
            int[] maxSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            Bitmap bitmap = decode(image, maxSize[0]);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + image);
            }
            Texture texture = new Texture(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE0);
            texture.setBitmap(bitmap);
            bitmap.recycle();
            sphere = new Sphere(shader.getTextureHandle(), shader.getVertexHandle(), shader.getUVHandle(),
                    texture);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
        } catch (IOException e) {
            LOG.e("Failed to create the photo sphere.", e);
        } catch (OpenGLException e) {
            LOG.e("Failed to create the photo sphere.", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // As in the movie renderer, the angle spans the last portrait height.
        if (height > width) {
            verticalHeight = height;
        }
        LOG.d("onSurfaceChanged: " + width + " x " + height + ", frame: " + verticalHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (sphere != null) {
            sight.updateCameraAngleAndPosition();
            sight.applyFling();
            shader.attach();
            shader.updateMatrix(sight, verticalHeight, width, height);
            sphere.draw();
        }
    }

    /**
     * Decode the still, halving it until its width fits maxSize (when maxSize is positive).
     * For example, 5376 x 2688 with a 4096 limit decodes at 2688 x 1344.
     */
    private static Bitmap decode(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (maxSize > 0 && options.outWidth / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
