package com.jalnevo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalnevo.api.ThetaApiException;
import com.jalnevo.movie.MovieController;
import com.jalnevo.movie.MovieEquirectangular;
import com.jalnevo.movie.PrimeRenderer;
import com.jalnevo.movie.mp4.MP4RangeReader;
import com.jalnevo.opengl.SightPosition;
import com.jalnevo.sphere.HeadTrackingManager;
import com.jalnevo.sphere.ScreenHelper;
import com.jalnevo.sphere.ScreenMode;
import com.jalnevo.sphere.ScreenUtil;
import com.jalnevo.sphere.ShareStatus;
import com.jalnevo.sphere.SplitPattern;
import com.jalnevo.util.GoogleAnalyticsTracking;
import com.jalnevo.util.Logger;
import com.jalnevo.view.ThetaDialogFragment;

import java.io.IOException;
import java.net.SocketException;
import java.net.URL;

/**
 * An activity to view a movie in a sphere view. This shall be called directly
 * by the following intent data:
 * <ul>
 * <li>the movie URL
 * <li>the published movie page URL
 * <li>the application scheme URI
 * </ul>
 */
public class MovieSphereViewActivity extends ThetaBaseActivity
        implements MovieController.Holder, MediaPlayer.OnErrorListener {

    /**
     * Logger.
     */
    private static final Logger LOG = new Logger("MovieSphereViewActivity");

    /**
     * Path to check the movie link.
     */
    private static final String PATH_PREFIX = "/m/";

    /**
     * Scheme of an HTTP front end.
     */
    private static final String HTTPS_SCHEME = "https";

    /**
     * Scheme of an HTTP front end.
     */
    private static final String HTTP_SCHEME = "http";

    // Sight position
    private SightPosition mSitePos = null;
    /**
     * Intent extra keys for the starting sight. They are read only when the extra screen mode is
     * AppSphere; absent extras fall back to angle 120, yaw 0 and pitch 0.
     */
    private static final String SPHERE_SIGHT_POSITION_ANGLE = "SPHERE_SIGHT_POSITION_CAMERA_ANGLE";
    private static final String SPHERE_SIGHT_POSITION_YAW = "SPHERE_SIGHT_POSITION_YAW";
    private static final String SPHERE_SIGHT_POSITION_PITCH = "SPHERE_SIGHT_POSITION_PITCH";

    /**
     * Renderer.
     */
    private PrimeRenderer renderer;

    /**
     * A movie box.
     */
    private MovieEquirectangular movie;

    /**
     * Movie controller.
     */
    private MovieController controller;

    /**
     * A gesture detector for zooming.
     */
    private ScaleGestureDetector scaleGesDetector;

    /**
     * A gesture detector for scrolling.
     */
    private GestureDetector flickGesDetector;

    /**
     * A gesture listener for flick scrolling.
     */
    private SphereGestureListener flickGestureListener;

    /**
     * A gesture detector for tap.
     */
    private GestureDetector simpleGesDetector;

    /**
     * A listener for reset button press.
     */
    private View.OnClickListener resetSightButtonListener;

    /**
     * Movie resolver.
     */
    private MovieResolver resolver;

    /**
     * Display width.
     */
    private int displayWidth;

    /**
     * Display height.
     */
    private int displayHeight;

    /**
     * Head tracking manager.
     */
    private HeadTrackingManager headTrackingManager;

    /**
     * Start this activity from the application gallery.
     *
     * @param activity Calling activity.
     * @param movieUri Point to a movie box.
     */
    public static void startFromGallery(Activity activity, Uri movieUri) {
        // The result comes back to the caller's onActivityResult with request code 3.
        Intent intent = new Intent(activity, MovieSphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(movieUri);
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN_GALLERY_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.d("onCreate");

        // initialize for site position
        ScreenMode screenMode = (ScreenMode) getIntent().getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM");
        // A sight position is built here only for the AppSphere screen mode; in any other case
        // prepareGLView creates a default one.
        if ((null != screenMode) && screenMode.equals(ScreenMode.AppSphere)) {
            mSitePos = new SightPosition();
            mSitePos.setAngle(getIntent().getFloatExtra(SPHERE_SIGHT_POSITION_ANGLE, SightPosition.DEFAULT_ANGLE));
            mSitePos.setYaw(getIntent().getFloatExtra(SPHERE_SIGHT_POSITION_YAW, 0.0f));
            mSitePos.setPitch(getIntent().getFloatExtra(SPHERE_SIGHT_POSITION_PITCH, 0.0f));
        }

        setContentView(R.layout.activity_movie_sphere_view);

        buildActionBar();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // With the navigation bar hidden, the GL view takes the full screen size for the
                // current head tracking state; when the bar shows again, toggleUi is called with
                // false.
                boolean isNavigationHidden = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
                if (isNavigationHidden) {
                    getGLSurfaceView().setLayoutParams(
                            ScreenUtil.getFullscreenLayoutParams(MovieSphereViewActivity.this,
                                    headTrackingManager.isStarted()));
                } else {
                    toggleUi(false);
                }
            }
        });

        // prepareMovie throws when the intent carries no data; the early return leaves the GL
        // view, the controller and head tracking unbuilt.
        try {
            // Open the movie.
            movie = prepareMovie();
        } catch (IOException e) {
            // Failure to handle the intent.
            showMovieOpenError(e);
            finish();
            return;
        }

        // Check the movie validity.
        if (movie.isValid() == false) {
            // An invalid movie closes the viewer before any GL or controller setup; finishCleanly
            // releases the movie first.
            LOG.e("The movie is not valid.");

            // Display a toast.
            Toast.makeText(getApplicationContext(), getString(R.string.select_panorama_photo), Toast.LENGTH_LONG).show();

            // Send event to google analytics.
            trackEvent("import", "error with error with wrong aspect");

            trackEvent("failed to open sphereview");

            // Close the viewer.
            finishCleanly();
            return;
        }

        // Build up the GL view.
        prepareGLView();

        // Build up the controller.
        controller = new MovieController();
        // commit() runs later on the main thread, so the arguments set at the end of onCreate are
        // in place before the controller is attached.
        getFragmentManager().beginTransaction()
                .add(R.id.layout_movie_controller_area_container, controller)
                .commit();

        // The resolver is created only for unresolved movies. onRestart may replace or restart it.
        if (movie.isUnresolved()) {
            resolver = new MovieResolver();
            resolver.execute();
        }

        // Use the full color range if the video declares it.
        try {
            // The URL keeps only the scheme, host and path of the movie URI. Any failure here,
            // including a scheme URL cannot handle, leaves the renderer's range setting unchanged.
            Uri uri = movie.getMovieFile();
            URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPath());
            boolean isVideoFullRange = MP4RangeReader.isVideoFullRange(url);
            renderer.setFullRange(isVideoFullRange);
        } catch (Exception e) {
            // Do nothing.
        }

        // get display size
        updateDisplaySize();

        // initialize head tracking
        headTrackingManager = new HeadTrackingManager((SensorManager) getSystemService(SENSOR_SERVICE));
        // HEAD_TRACKING_ENABLED reflects whether the sensors exist, and VR_VIEW_ON whether
        // tracking is running. replaceMovieController builds the same pair.
        Bundle args = new Bundle();

        if (headTrackingManager.hasRequiredSensor() == false) {
            LOG.e("Sensor not enough.");
            args.putBoolean("HEAD_TRACKING_ENABLED", false);
        } else {
            args.putBoolean("HEAD_TRACKING_ENABLED", true);
        }

        if (headTrackingManager.isStarted()) {
            args.putBoolean("VR_VIEW_ON", true);
        } else {
            args.putBoolean("VR_VIEW_ON", false);
        }

        controller.setArguments(args);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LOG.d("onRestart()");

        // controller is null when onCreate returned early, so nothing is restarted then.
        try {
            if (controller != null) {
                controller.onRestart();

                if (movie.isUnresolved()) {
                    // An AsyncTask runs only once, so a finished resolver, including one cancelled
                    // in onStop that has completed, is replaced. One still running is left alone.
                    if ((resolver == null) || (AsyncTask.Status.FINISHED == resolver.getStatus())) {
                        resolver = new MovieResolver();
                    }

                    // Only a fresh or never-started resolver is executed, so a running task is not
                    // executed twice.
                    if (AsyncTask.Status.PENDING == resolver.getStatus()) {
                        resolver.execute();
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from restarting the controller ends the viewer in the same way as an
            // open failure.
            showMovieOpenError(e);
            finishCleanly();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.d("onConfigurationChanged()");
        // resize GLView and MovieController
        updateDisplaySize();
        replaceMovieController();
    }


    @Override
    protected void onResume() {
        super.onResume();
        LOG.d("onResume()");
        headTrackingManager.onResume();
        getGLSurfaceView().onResume();
        // onPause released the movie, and onRestart runs only after a stop, so a pause alone is
        // undone here. A movie that is still built is left as it is.
        try {
            if (controller != null) {
                controller.rebuildMovie();
            }
        } catch (IOException e) {
            showMovieOpenError(e);
            finishCleanly();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.d("onPause()");
        headTrackingManager.onPause();
        getGLSurfaceView().onPause();
        // The movie is released on every pause as well as in onStop; onResume rebuilds it.
        if (movie != null) {
            movie.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.d("onStop()");
        if (resolver != null) {
            resolver.cancel(true);
        }

        if (movie != null) {
            movie.release();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are always handled. Flick and zoom are passed on only while head tracking is off,
        // so touch does not move the sight during VR view.
        simpleGesDetector.onTouchEvent(event);

        if (!headTrackingManager.isStarted()) {
            flickGesDetector.onTouchEvent(event);
            scaleGesDetector.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int res;

        // MEDIA_ERROR_SERVER_DIED is checked in what and MEDIA_ERROR_TIMED_OUT in extra; both show
        // the no-response message.
        if ((MediaPlayer.MEDIA_ERROR_SERVER_DIED == what)
                || (MediaPlayer.MEDIA_ERROR_TIMED_OUT == extra)) {
            // Server died or time out.
            res = R.string.moviesphere_err_no_response;
        } else {
            // Other errors.
            res = R.string.moviesphere_err_failed_to_access;
        }

        showMovieOpenError(res);
        finishCleanly();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }

    @Override
    public MovieEquirectangular getMovieEquirectangular() {
        return movie;
    }

    @Override
    public View.OnClickListener getResetSightButtonListener() {
        return resetSightButtonListener;
    }

    @Override
    public boolean isMovieControllerVisibleInitially() {
        ActionBar actionBar = getActionBar();
        // Having no action bar counts as the controller being visible.
        return (actionBar == null) || actionBar.isShowing();
    }

    /**
     * Notify external views that the state of the movie has changed.
     */
    public void updateViews() {
        if (controller != null) {
            // The controller is a Runnable; this posts it to the UI thread, so it may be called
            // from any thread. Calls made before the controller exists are dropped.
            runOnUiThread(controller);
        }
    }

    /**
     * Build an action bar.
     */
    private void buildActionBar() {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setCustomView(R.layout.sphereview_logo);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Build a GL view.
     */
    private void prepareGLView() {
        // Keeps a sight position restored from the intent extras, or else starts from a default
        // one.
        if (mSitePos == null) {
            mSitePos = new SightPosition();
        }

        // initialize reset button listener
        resetSightButtonListener = new View.OnClickListener() { //view angle reset
            @Override
            public void onClick(View view) {
                // Both the reset and the fling stop act on the same SightPosition that the
                // renderer and the gesture listeners share.
                mSitePos.reset();
                // stop angle velocity caused by touch flick
                mSitePos.stopFling();
            }
        };

        // Initialize the renderer
        renderer = new PrimeRenderer(this, mSitePos, movie);

        // Initialize the view.
        GLSurfaceView view = getGLSurfaceView();
        // The OpenGL ES 2.0 context version must be set before setRenderer.
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);

        // initialize gesture detectors
        simpleGesDetector = new GestureDetector(getApplicationContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent ev) {
                        // Get the action bar instance.
                        ActionBar actionBar = getActionBar();

                        // Visibility control of the UI.
                        toggleUi(actionBar != null && actionBar.isShowing());

                        return false;
                    }
                }
        );

        scaleGesDetector = new ScaleGestureDetector(getApplicationContext(),
                new SphereScaleGestureListener(mSitePos));

        // Kept in a field so updateDisplaySize can rescale flicks when the display size changes.
        flickGestureListener = new SphereGestureListener(mSitePos);
        flickGesDetector = new GestureDetector(getApplicationContext(), flickGestureListener);
    }

    /**
     * Open the movie.
     *
     * @throws IOException if the intent data does not point to a movie.
     */
    private MovieEquirectangular prepareMovie() throws IOException {
        Intent intent = getIntent();
        Uri movieuri = intent.getData();

        // Missing intent data leads onCreate to show the open error and finish.
        if (movieuri == null) {
            throw new IOException("Intent data isn't set.");
        }

        LOG.d("Intent data: " + movieuri);

        // Set up the loading indicator.
        ProgressDialog loadindIndicator = new ProgressDialog(this) {
            @Override
            public void onBackPressed() {
                boolean wasShowing = isShowing();
                super.onBackPressed();

                // Back finishes the viewer only if the dialog was showing and the movie has not
                // been prepared yet; otherwise it just dismisses the dialog.
                if (wasShowing && (movie != null) && movie.isPrepared() == false) {
                    LOG.d("Finish by Back key.");
                    finishCleanly();
                }
            }
        };
        // Touching outside does not cancel loading; only Back can end it.
        loadindIndicator.setCanceledOnTouchOutside(false);
        loadindIndicator.setMessage(getString(R.string.moviesphere_msg_loading));
        loadindIndicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadindIndicator.show();

        // Prepare the movie.
        final MovieEquirectangular movieEquirectangular;

        if (isPublishedMoviePage(movieuri)) {
            Uri internalMovieUri = Uri.parse(getString(R.string.app_scheme) + "://." + movieuri.getPath());

            LOG.d(movieuri.toString() + " => " + internalMovieUri.toString());

            movieEquirectangular = MovieEquirectangular.newInstance(this, internalMovieUri);
        } else {
            movieEquirectangular = MovieEquirectangular.newInstance(this, movieuri);
        }

        movieEquirectangular.setLoadingIndicator(loadindIndicator);
        movieEquirectangular.setOnErrorListener(this);

        return movieEquirectangular;
    }

    /**
     * Release the movie and finish this activity.
     */
    private void finishCleanly() {
        // Requires movie to be non-null; every caller reaches here only after prepareMovie has
        // returned.
        movie.release();
        finish();
    }

    /**
     * Determine whether the movie page is loaded based on the known site's movie link.
     *
     * @param movieuri Points to the external movie page/
     * @return Whether the movie page is loaded.
     */
    private boolean isPublishedMoviePage(Uri movieuri) {
        // Matches only lowercase http or https, a host exactly equal to the server_webhost
        // resource, and a path starting with "/m/".
        return (movieuri.getScheme().equals(HTTPS_SCHEME) || movieuri.getScheme().equals(HTTP_SCHEME)) &&
                movieuri.getHost().equals(getString(R.string.server_webhost)) &&
                movieuri.getPath().startsWith(PATH_PREFIX);
    }

    /**
     * Show a toast notifying an opening failure.
     *
     * @param messageId String resource ID to be display in the toast.
     */
    private void showMovieOpenError(int messageId) {
        Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Show a toast notifying an opening failure.
     *
     * @param exception Exception where you fail to open the movie.
     */
    private void showMovieOpenError(Exception exception) {
        LOG.e("Failed to open the movie", exception);
        showMovieOpenError(R.string.moviesphere_err_failed_to_access);
    }

    /**
     * Get a GLSurfaceView instance.
     *
     * @return GLSurfaceView instance.
     */
    private GLSurfaceView getGLSurfaceView() {
        return (GLSurfaceView) findViewById(R.id.glSurfaceView);
    }

    /**
     * Resize GLView.
     *
     * @param isActionBarShowing Is action bar is showing?
     */
    private void resizeGLView(boolean isActionBarShowing) {
        // Does nothing when there is no action bar. Otherwise the view takes the full display
        // size, and it is shifted up by the status bar height while the action bar shows; a 75 px
        // status bar gives a topMargin of -75.
        if (getActionBar() != null) {
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(displayWidth, displayHeight);
            if (isActionBarShowing) {
                int statusBarHeight = ScreenUtil.getStatusBarHeight(getResources());
                lp.topMargin = -statusBarHeight;
            }
            getGLSurfaceView().setLayoutParams(lp);
        }
    }

    /**
     * Replace MovieController instance.<br>
     * <p/>
     * <p>This method is called when onConfigurationChanged() occurred.
     */
    private void replaceMovieController() {
        Bundle args = new Bundle();

        if (headTrackingManager.hasRequiredSensor() == false) {
            LOG.e("Sensor not enough.");
            args.putBoolean("HEAD_TRACKING_ENABLED", false);
        } else {
            args.putBoolean("HEAD_TRACKING_ENABLED", true);
        }

        if (headTrackingManager.isStarted()) {
            args.putBoolean("VR_VIEW_ON", true);
        } else {
            args.putBoolean("VR_VIEW_ON", false);
        }

        // A new controller instance picks up the current sensor and VR state through its
        // arguments.
        controller = new MovieController();
        controller.setArguments(args);

        // commitAllowingStateLoss does not throw if the activity state has already been saved when
        // the configuration changes.
        getFragmentManager().beginTransaction()
                .replace(R.id.layout_movie_controller_area_container, controller)
                .commitAllowingStateLoss();
    }

    /**
     * Get the display size.
     */
    private void updateDisplaySize() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        displayWidth = display.widthPixels;
        displayHeight = display.heightPixels;
        resizeGLView(getActionBar().isShowing());

        // Scale flick gestures by the display diagonal length.
        if (flickGestureListener != null) {
            // The flick modifier is the display diagonal in pixels. For example, 1080 x 1920 gives
            // sqrt(1166400 + 3686400), which is about 2202.9. On the first call the listener
            // already exists, because prepareGLView runs before this.
            flickGestureListener.setGestureModifier((float) Math.sqrt(
                    displayHeight * displayHeight + displayWidth * displayWidth));
        }
    }

    /**
     * Set split pattern.
     *
     * @param pattern split pattern.
     */
    private void setSplitPattern(SplitPattern pattern) {
        // The renderer and the controller are switched together so the drawn layout and the
        // controller's view mode stay in step.
        renderer.setSplitPattern(pattern);
        controller.changeViewMode(pattern);
    }

    private void toggleUi(boolean visible) {
        // Requires controller to be non-null, because the controller panel is passed to
        // ScreenHelper.
        ScreenHelper.setScreenMode(this, ShareStatus.ShowSphere, ScreenMode.MovieSphere, null, null, getGLSurfaceView(), controller.getControllerPanel(), visible, headTrackingManager.hasRequiredSensor(), headTrackingManager.isStarted());
    }

    /**
     * Track event by google analytics.
     *
     * @param event Event name.
     */
    private void trackEvent(String event) {
        trackEvent("movie_sphere_view", event);
    }

    /**
     * Track event by google analytics.
     *
     * @param action Action name.
     * @param event  Event name.
     */
    private void trackEvent(String action, String event) {
        trackEvent("uiAction", action, event);
    }

    /**
     * Track event for google analytics.
     *
     * @param category Category name.
     * @param action   Action name.
     * @param event    Event name.
     */
    private void trackEvent(String category, String action, String event) {
        GoogleAnalyticsTracking.track(getApplicationContext(), category, action, event);
    }

    /**
     * Start VR view.
     */
    protected void startVRView() {
        // This block is "VR view" on head-tracking.
        headTrackingManager.startVRView(this, renderer.getSight());

        // full screen size.
        getGLSurfaceView().setLayoutParams(
                ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));

        // switch UI
        toggleUi(true);
    }

    /**
     * Stop VR view.<br>
     * Only check vr status. Stop after previous start.
     */
    protected void stopVRView() {
        // Does nothing unless head tracking is running, so a non-VR mode can be chosen repeatedly.
        if (headTrackingManager.isStarted()) {
            // This block is "VR view" off head-tracking.
            headTrackingManager.stopVRView(this, renderer.getSight());

            // 前回 full screen だったからといって高さはもう継がないので再設定。
            getGLSurfaceView().setLayoutParams(
                    ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));
        }
    }

    /**
     * If clicked Change View on MovieController, show the dialog allowing state loss.
     */
    public void callChangeViewDialog() {
        // Allowing state loss lets the dialog be shown even after the activity state has been
        // saved.
        new ChangeViewDialog().showAllowingStateLoss(getFragmentManager());
    }

    /**
     * Change view mode while viewing a movie.
     */
    public static class ChangeViewDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The item order must match the switch cases: 0 single, 1 two panes, 2 VR single, 3 VR
            // two panes.
            String[] selectArray = {
                    getString(R.string.moviesphere_panes_single),
                    getString(R.string.moviesphere_panes_two),
                    getString(R.string.text_vr_view_one),
                    getString(R.string.text_vr_view_two)};
            builder.setIcon(R.mipmap.ic_launcher).setTitle(R.string.text_change_view).setItems(selectArray,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MovieSphereViewActivity activity =
                                    (MovieSphereViewActivity) getActivity();
                            // The dialog is dismissed before the mode changes, allowing state loss
                            // in the same way it was shown.
                            ChangeViewDialog.this.dismissAllowingStateLoss();
                            switch (which) {
                                // Non-VR modes stop tracking before the split pattern changes and
                                // let the screen turn off. VR modes start tracking first and keep
                                // the screen on.
                                case 0:
                                    // 全天球1画面
                                    activity.stopVRView();
                                    activity.setSplitPattern(SplitPattern.FullScreen);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 1:
                                    // 全天球2画面
                                    activity.stopVRView();
                                    activity.setSplitPattern(SplitPattern.TwoPane);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 2:
                                    // VR 1画面
                                    activity.startVRView();
                                    activity.setSplitPattern(SplitPattern.VRFullScreen);
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 3:
                                    // VR 2画面
                                    activity.startVRView();
                                    activity.setSplitPattern(SplitPattern.VRTwoPane);
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                            }
                        }
                    });

            return builder.create();
        }
    }

    /**
     * A resolver, which is an AsyncTask.
     */
    private class MovieResolver extends AsyncTask<Void, Void, Exception> {

        @Override
        protected Exception doInBackground(Void... voids) {
            // Failures are returned rather than thrown so that onPostExecute can report them on
            // the UI thread. Only ThetaApiException and IOException are caught.
            Exception e = null;
            try {
                movie.resolveMovie();

                // After cancel(true) from onStop, the controller is not rebuilt even if resolving
                // has completed.
                if (!isCancelled()) {
                    controller.rebuildMovie();
                }
            } catch (ThetaApiException | IOException failure) {
                e = failure;
            }
            return e;
        }

        @Override
        protected void onPostExecute(Exception e) {
            // AsyncTask does not call onPostExecute for a cancelled task, so a cancelled resolver
            // never closes the viewer.
            if (e != null) {
                // A SocketException cause shows the no-response message; every other failure shows
                // the generic access error. Both then close the viewer.
                if (e.getCause() instanceof SocketException) {
                    LOG.e("Failed to connect to the server.", e);
                    showMovieOpenError(R.string.moviesphere_err_no_response);
                } else {
                    showMovieOpenError(e);
                }

                finishCleanly();
            }
        }
    }
}
