package com.jalnevo.sphere;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.jalnevo.view.SlideAnimation;

/**
 * Shows or hides a sphere viewer's bars and panels together; the private constructor blocks
 * instances.
 */
public class ScreenHelper {

    /** System bars hidden; a swipe from the edge brings them back and the viewer shows its UI. */
    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

    /** In VR the swiped-in bars hide again by themselves, so the viewer keeps its full screen. */
    private static final int HIDDEN_BARS_VR = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private ScreenHelper() {

    }

    /**
     * Flip the viewer's UI: with {@code visible} (the UI shows now) the action bar, the system bars
     * and the panels hide, otherwise they show. Any share state but ShowSphere keeps them shown, so
     * the posting's progress and result stay in sight.
     *
     * @param activity        the viewer
     * @param shareStatus     the photo viewer's posting state; the movie viewer passes ShowSphere
     * @param screenMode      the mode the viewer was opened in
     * @param progressView    the photo viewer's posting progress: shown only while Sharing; may be null
     * @param bottomView      the photo viewer's own bottom bar: shown with the bars unless Sharing;
     *                        may be null
     * @param glView          the sphere view, sized over the whole screen; may be null
     * @param controllerPanel the movie controller's panel, slid in and out; may be null
     * @param visible         whether the UI shows now
     * @param hasSensor       whether head tracking is possible
     * @param vrStarted       whether head tracking runs
     */
    public static void setScreenMode(Activity activity, ShareStatus shareStatus, ScreenMode screenMode,
            View progressView, View bottomView, View glView, View controllerPanel,
            boolean visible, boolean hasSensor, boolean vrStarted) {
        boolean show = !visible || shareStatus != ShareStatus.ShowSphere;
        boolean vr = hasSensor && vrStarted;

        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }

        if (show) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(vr ? HIDDEN_BARS_VR : HIDDEN_BARS);
        }
        if (glView != null) {
            glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(activity, vr));
        }

        if (controllerPanel != null) {
            boolean panelShown = controllerPanel.getVisibility() == View.VISIBLE;
            if (show && !panelShown) {
                SlideAnimation.In.slideUp(controllerPanel);
            } else if (!show && panelShown) {
                SlideAnimation.Out.slideDown(controllerPanel);
            }
        }
        if (progressView != null) {
            progressView.setVisibility(shareStatus == ShareStatus.Sharing ? View.VISIBLE : View.GONE);
        }
        if (bottomView != null) {
            bottomView.setVisibility(show && shareStatus != ShareStatus.Sharing ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
