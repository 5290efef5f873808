/*
 * Draws the movie on a textured sphere for a GLSurfaceView, in one of four split patterns. On
 * surface creation it builds the inner Renderer, which makes an external OES texture, wraps it in
 * a SurfaceTexture and hands a Surface to MovieEquirectangular. Each onDrawFrame first supplies a
 * surface if the movie still lacks one, then, once the movie is prepared, lets the active Drawer
 * clear the screen, advance the sight, latch any new video frame and draw one or two viewports.
 * The current split pattern is the identity of the Renderer's drawer field, so it is lost with the
 * Renderer and copied across in onSurfaceCreated.
 */
package com.jalnevo.movie;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.jalnevo.MovieSphereViewActivity;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.SightPosition;
import com.jalnevo.opengl.Texture;
import com.jalnevo.sphere.SplitPattern;
import com.jalnevo.util.Logger;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PrimeRenderer implements GLSurfaceView.Renderer {

    private static final Logger LOG = new Logger("MovieRenderer");

    private final MovieSphereViewActivity activity;
    private final SightPosition sight;
    private final MovieEquirectangular movie;

    /**
     * Null until onSurfaceCreated succeeds; every draw and split pattern call checks it first.
     */
    private Renderer impl = null;
    private int width = 0;
    private int height = 0;
    /**
     * Updated only when the surface is taller than wide, so a landscape change keeps the last
     * portrait height; full-screen drawing passes it to the perspective as frameSize.
     */
    private int verticalHeight = 0;
    private boolean fullRange;

    public PrimeRenderer(MovieSphereViewActivity activity, SightPosition sight,
            MovieEquirectangular me) {
        this.activity = activity;
        this.sight = sight;
        this.movie = me;
    }

    public SightPosition getSight() {
        return this.sight;
    }

    /**
     * A new GL context drops earlier GL objects, so the Renderer is rebuilt each time; reading the
     * pattern before impl is replaced carries the old drawer's pattern over.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LOG.d("onSurfaceCreated: " + gl.getClass());
        try {
            // Split pattern is cleared after a reset. Restores the pattern.
            SplitPattern patten = getSplitPattern();
            impl = new Renderer();
            setSplitPattern(patten);
        } catch (IOException e) {
            LOG.e("Failed to create real renderer.", e);
        } catch (OpenGLException e) {
            LOG.e("Failed to create real renderer.", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        if(height > width){
            verticalHeight = height;
        }
        LOG.d("onSurfaceChanged: " + width + " x " + height + ", frame: " + verticalHeight);
    }

    /**
     * Frames are drawn only once the movie is prepared; activity.updateViews runs after each drawn
     * frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (impl != null) {
            if (this.movie.isSurfacePreparing()) {
                LOG.d("Surface has not set.");
                impl.prepareTexture();
            }
            if (this.movie.isPrepared()) {
                impl.drawFrameUpdateCall();
                activity.updateViews();
            }
        }
    }

    /**
     * Maps the drawer instance back to a pattern by identity; no Renderer, or any drawer not
     * matched, reads as FullScreen.
     */
    public SplitPattern getSplitPattern() {
        return impl == null ? SplitPattern.FullScreen
                : impl.drawer == impl.TWO_PANE ? SplitPattern.TwoPane
                        : impl.drawer == impl.VR_FULL_SCREEN ? SplitPattern.VRFullScreen
                                : impl.drawer == impl.VR_TWO_PANE ? SplitPattern.VRTwoPane
                                        : SplitPattern.FullScreen;
    }

    /**
     * Ignored while impl is null, which is why onSurfaceCreated restores the pattern after
     * building impl.
     */
    public void setSplitPattern(SplitPattern pattern) {
        if (impl != null) {
            switch (pattern) {
                case VRFullScreen:
                    impl.drawer = impl.VR_FULL_SCREEN;
                    break;
                case VRTwoPane:
                    impl.drawer = impl.VR_TWO_PANE;
                    break;
                case TwoPane:
                    impl.drawer = impl.TWO_PANE;
                    break;
                case FullScreen:
                    impl.drawer = impl.FULL_SCREEN;
                    break;
                default:
                    break;
            }
        }
    }

    public void setFullRange(boolean fullRange) {
        this.fullRange = fullRange;
    }

    /**
     * Connects SurfaceTexture frame callbacks to drawing: the callback only raises a flag, and the
     * GL thread latches the frame later.
     */
    private static class TextureUpdater implements SurfaceTexture.OnFrameAvailableListener {

        private final SurfaceTexture texture;
        private Renderer renderer;
        /**
         * Set when a decoded frame is waiting and cleared once it is latched; both sides lock on
         * this updater.
         */
        private boolean available = false;

        /**
         * The listener is registered after construction so it is not set before the object exists.
         */
        public static TextureUpdater newInstance(SurfaceTexture texture, Renderer renderer) {
            TextureUpdater updater = new TextureUpdater(texture);
            updater.texture.setOnFrameAvailableListener(updater);
            updater.renderer = renderer;
            return updater;
        }

        private TextureUpdater(SurfaceTexture texture) {
            this.texture = texture;
        }

        public Surface newSurface() {
            return new Surface(texture);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (this) {
                synchronized (this) {
                    available = true;
                }
            }
        }

        /**
         * Must run on the GL thread, since updateTexImage binds the frame to the current context.
         * The sphere is redrawn on every call, reusing the last frame when none is new, so head
         * movement still updates the view.
         */
        public void updateSurface(PrimeShader shader) {
            synchronized (this) {
                if (available) {
                    texture.updateTexImage();
                    shader.updateTransformMatrix(texture);
                    available = false;
                }
                renderer.drawFrameSyncDraw();
            }
        }

    }

    private interface Drawer {
        void drawFrameUpdateCall();
        void drawFrameSyncDraw();
    }

    /**
     * Owns the GL objects for one context: the external texture, the shader, the sphere mesh and
     * the four drawers.
     */
    private class Renderer {
        /**
         * FULL_SCREEN and VR_FULL_SCREEN run the same steps; they differ only in identity, which
         * getSplitPattern reports.
         */
        private final Drawer FULL_SCREEN = new Drawer() {
            @Override
            public void drawFrameUpdateCall() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                updateModels();
                textureUpdater.updateSurface(shader);
            }

            @Override
            public void drawFrameSyncDraw() {
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawSphere();
            }
        };
        private final Drawer TWO_PANE = new Drawer() {
            @Override
            public void drawFrameUpdateCall() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                updateModels();
                textureUpdater.updateSurface(shader);
            }

            @Override
            public void drawFrameSyncDraw() {
                // Second pane looks the opposite way, using a sight turned 180 degrees.
                drawTwoPanes(sight.getAnotherSight(180f));
            }
        };
        private final Drawer VR_FULL_SCREEN = new Drawer() {
            @Override
            public void drawFrameUpdateCall() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                updateModels();
                textureUpdater.updateSurface(shader);
            }

            @Override
            public void drawFrameSyncDraw() {
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawSphere();
            }
        };
        private final Drawer VR_TWO_PANE = new Drawer() {
            @Override
            public void drawFrameUpdateCall() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                updateModels();
                textureUpdater.updateSurface(shader);
            }

            @Override
            public void drawFrameSyncDraw() {
                // Both panes use the same sight.
                drawTwoPanes(sight);
            }
        };

        private final TextureUpdater textureUpdater;

        private Drawer drawer;
        private final PrimeShader shader;
        private final Sphere sphere;

        /**
         * Creates the texture before the shader and sphere, then hands a Surface to the movie
         * right away so decoding can start on first frame.
         */
        public Renderer() throws IOException, OpenGLException {
            Texture srcTexture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);
            SurfaceTexture surfaceTexture = srcTexture.newSurfaceTexture();
            this.textureUpdater = TextureUpdater.newInstance(surfaceTexture, this);
            this.drawer = FULL_SCREEN;
            shader = new PrimeShader();
            sphere = new Sphere(
                    shader.getTextureHandle(), shader.getVertexHandle(), shader.getUVHandle(),
                    srcTexture);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            prepareTexture();
        }

        public void drawFrameUpdateCall() {
            if (drawer != null) {
                drawer.drawFrameUpdateCall();
            }
        }

        public void drawFrameSyncDraw() {
            if (drawer != null) {
                drawer.drawFrameSyncDraw();
            }
        }

        /**
         * The local Surface wrapper is released once it has been handed to the movie.
         */
        public void prepareTexture() {
            LOG.d("prepareTexture");
            Surface surface = textureUpdater.newSurface();
            movie.setSurface(surface);
            surface.release();
        }

        private void drawSphere() {
            drawSphere(sight, verticalHeight, width, height);
        }

        /**
         * Attaches the shader before any uniform is set, then loads the matrices and the fullRange
         * flag and draws the sphere.
         */
        private void drawSphere(SightPosition sight, int frameSize, int width, int height) {
            shader.attach();
            shader.updateMatrix(sight, frameSize, width, height);
            shader.setFullRange(fullRange);
            sphere.draw();
        }

        /**
         * Advances camera and fling once per frame, before the texture is latched and drawn.
         */
        private void updateModels() {
            sight.updateCameraAngleAndPosition();
            sight.applyFling();
        }

        /**
         * Portrait splits top and bottom, landscape splits left and right. For height 1920:
         * h1=960, h2=960, dy=960, so the first pane sits at y=960 and the second at y=0. For width
         * 2000: w1=1000, w2=1000, dx=1000.
         */
        private void drawTwoPanes(SightPosition secondarySight) {
            if (width < height) {
                int h1 = height / 2;
                int h2 = height - h1;
                int dy = h2;
                drawTwoPanes(secondarySight, width, h1, width, h2, 0, dy);
            } else {
                int w1 = width / 2;
                int w2 = width - w1;
                int dx = w2;
                drawTwoPanes(secondarySight, w1, height, w2, height, dx, 0);
            }
        }

        /**
         * Two-pane views pass frameSize 0 to the perspective, unlike full screen, which passes
         * verticalHeight.
         */
        private void drawTwoPanes(SightPosition secondarySight, int w1, int h1, int w2, int h2,
                int dx, int dy) {
            GLES20.glViewport(0, dy, w1, h1);
            drawSphere(sight, 0, w1, h1);
            GLES20.glViewport(dx, 0, w2, h2);
            drawSphere(secondarySight, 0, w2, h2);
        }
    }

}
