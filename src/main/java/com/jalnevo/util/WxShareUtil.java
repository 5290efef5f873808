package com.jalnevo.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * WeChat sharing helpers.
 */
public class WxShareUtil {
    // The WeChat app's package.
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

    private WxShareUtil() {
    }

    /**
     * True when the WeChat app is installed (its package is known to the PackageManager).
     */
    public static boolean isWxAppInstalledAndSupported(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
