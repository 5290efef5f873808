/*
 * Applies the China locale when the build flavor is cn. setDefaultLocale changes the JVM default,
 * and createLocalizedContext returns a context whose configuration uses Locale.CHINA. In other
 * flavors both leave the locale unchanged.
 */
package com.jalnevo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;

import com.jalnevo.BuildConfig;

import java.util.Locale;

public class LocalizationUtil {
    /** flavorの定義名。これと実際のflavorが一致しているときに中国仕様となる */
    public static final String FLAVOR_CN = "cn";

    /**
     * Fixed when the class loads, since BuildConfig.FLAVOR is a compile-time constant.
     */
    private static boolean mIsChina = BuildConfig.FLAVOR.equals(FLAVOR_CN);

    private LocalizationUtil() {
    }

    public static boolean isChina() {
        return mIsChina;
    }

    public static int getLocalizedResource(int resId) {
        if (isChina()) {
        }

        return resId;
    }

    public static void setDefaultLocale() {
        if (isChina()) {
            // デフォルトロケールを中国に設定する
            Locale.setDefault(Locale.CHINA);
        }
    }

    @NonNull
    public static Context createLocalizedContext(@NonNull Context context) {
        if (isChina()) {
            // The configuration is copied first, so the configuration of the context passed in is
            // not changed.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(Locale.CHINA);
            context = context.createConfigurationContext(config);
        }
        return context;
    }
}
