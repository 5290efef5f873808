/*
 * Computes system bar sizes in pixels and builds layout parameters that stretch a view underneath
 * the bars. The two height getters read the platform's dimension resources and fall back to fixed
 * dp values. getFullscreenLayoutParams combines three inputs: whether a navigation bar is assumed
 * to exist, the window's FLAG_FULLSCREEN flag, and where the bar sits. From these it enlarges the
 * view and offsets it with negative margins.
 */
package com.jalnevo.sphere;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ScreenUtil {

    private ScreenUtil() {

    }

    /**
     * ステータスバーの高さを取得する
     * @param resources Resources to get status bar height.
     * @return Status bar height. Falls back to 25dp when the system dimension is not found.
     */
    public static int getStatusBarHeight(Resources resources) {
        int result;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            // The fallback rounds up: at density 1.5, 25dp is 37.5 and becomes 38 pixels.
            result = (int) Math.ceil(25 * resources.getDisplayMetrics().density);
        }

        return result;
    }

    /**
     * ナビゲーションバーの高さを取得する
     * @param resources Resources to get navigation bar height.
     * @return Navigation bar height. Falls back to 48dp when the system dimension is not found.
     */
    private static int getNavigationBarHeight(Resources resources) {
        int result;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            // Same fallback pattern: at density 1.5, 48dp gives 72 pixels.
            result = (int) Math.ceil(48 * resources.getDisplayMetrics().density);
        }
        return result;
    }

    public static ViewGroup.LayoutParams getFullscreenLayoutParams(Activity activity, boolean isSplitMode) {
        boolean hasNavigationBar = hasNavigationBar();
        int flags = activity.getWindow().getAttributes().flags;
        // The status bar counts as shown unless the window has FLAG_FULLSCREEN set.
        final boolean showStatusBar = ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

        ViewGroup.LayoutParams params;
        if (hasNavigationBar || showStatusBar) {
            Resources resources = activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            int navigationBarHeight;
            // Without a navigation bar, both margins below stay 0, which leaves only the status
            // bar offset.
            if (!hasNavigationBar) {
                navigationBarHeight = 0;
            } else {
                navigationBarHeight = getNavigationBarHeight(resources);
            }
            boolean onBottom = isNavigationBarOnBottom(activity.getResources());

            int marginRight = 0;
            // Only split mode enlarges the view: to the right when the bar is at the side,
            // downward when it is at the bottom.
            if (isSplitMode && !onBottom) {
                marginRight = navigationBarHeight;
            }

            int marginNagative = 0;
            if (isSplitMode && onBottom) {
                marginNagative = navigationBarHeight;
            }

            // Example: split mode, display metrics 1920x1080 in landscape, a 96-pixel side bar and
            // a shown 50-pixel status bar give params of 2016x1080 with margins top -50 and right
            // -96.
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(dm.widthPixels + marginRight, dm.heightPixels + marginNagative);
            relativeLayoutParams.setMargins(0, showStatusBar ? -getStatusBarHeight(resources) : 0, -marginRight, -marginNagative);
            params = relativeLayoutParams;
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        return params;
    }

    private static boolean hasNavigationBar() {
        // A navigation bar is assumed only when the device has neither a hardware back key nor a
        // hardware home key.
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }

    private static boolean isNavigationBarOnBottom(Resources resources) {
        Configuration cfg = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // True when the smallest width is at least 600dp, and otherwise when the display is not
        // wider than tall. A 360dp phone held in landscape returns false, so its bar is treated as
        // being on the right.
        return (cfg.smallestScreenWidthDp >= 600
                || dm.widthPixels <= dm.heightPixels);
    }
}
