package com.jalnevo.util;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.jalnevo.LoginStartActivity;
import com.jalnevo.PostActivity;
import com.jalnevo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * Job 22: the region (world-wide or China build) and what it hides.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalizationUtilTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        setChina(false);
        Locale.setDefault(locale);
    }

    /** The China build, as its flavor would set it when the class loads. */
    private static void setChina(boolean china) throws Exception {
        Field field = LocalizationUtil.class.getDeclaredField("mIsChina");
        field.setAccessible(true);
        field.setBoolean(null, china);
    }

    private static int visibility(Class<? extends android.app.Activity> type, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, "/photos/R0010001.JPG");
        return Robolectric.buildActivity(type, intent).setup().get().findViewById(id).getVisibility();
    }

    @Test
    public void worldWideBuildKeepsLocaleAndShowsEverySignIn() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(LocalizationUtil.isChina());
        assertSame(app, LocalizationUtil.createLocalizedContext(app));
        LocalizationUtil.setDefaultLocale();
        assertEquals(locale, Locale.getDefault());
        assertEquals(View.VISIBLE, visibility(LoginStartActivity.class, R.id.login_row_facebook));
        assertEquals(View.VISIBLE, visibility(LoginStartActivity.class, R.id.login_row_twitter));
        assertEquals(View.VISIBLE, visibility(PostActivity.class, R.id.twitter));
    }

    @Test
    public void chinaBuildUsesChineseAndHidesFacebookAndTwitter() throws Exception {
        setChina(true);
        Application app = RuntimeEnvironment.getApplication();
        Locale appLocale = app.getResources().getConfiguration().getLocales().get(0);
        assertEquals(Locale.CHINA, LocalizationUtil.createLocalizedContext(app).getResources().getConfiguration().getLocales().get(0));
        assertEquals(appLocale, app.getResources().getConfiguration().getLocales().get(0));
        LocalizationUtil.setDefaultLocale();
        assertEquals(Locale.CHINA, Locale.getDefault());
        assertEquals(View.GONE, visibility(LoginStartActivity.class, R.id.login_row_facebook));
        assertEquals(View.GONE, visibility(LoginStartActivity.class, R.id.login_row_twitter));
        assertEquals(View.VISIBLE, visibility(LoginStartActivity.class, R.id.login_row_weibo));
        assertEquals(View.GONE, visibility(PostActivity.class, R.id.twitter));
        assertEquals(View.GONE, visibility(PostActivity.class, R.id.twitter_boder));
    }
}
