package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.login.LoginManager;
import com.jalnevo.sphere.ScreenMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

import standin.ServiceStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the terms box of LoginStartActivity, and LoginActivity's way back to where the user came from.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStartActivityTest {
    private static final String PHOTO = "/photos/R0010001.JPG";
    private static final String SPHERE_VIEW = "jalnevo://sphere/view?SPHERE_IMAGE_FILENAME=" + PHOTO;

    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        ServiceStandIn.start();
        ServiceStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        System.clearProperty(LoginManager.ACCOUNT_PROPERTY);
        executor.shutdownNow();
    }

    private void settle() {
        do {
            shadowOf(getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** The login screen as the photo viewer opens it before a post. */
    private LoginStartActivity openFromPhotoViewer() {
        Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("redirectTo", "post");
        params.put("SPHERE_IMAGE_FILENAME", PHOTO);
        LoginStartActivity.startViewLogin(viewer, SPHERE_VIEW, params, ScreenMode.GallerySphere);
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        return Robolectric.buildActivity(LoginStartActivity.class, intent).setup().get();
    }

    @Test
    public void loginRowsWorkOnlyWhileTheTermsBoxIsTicked() {
        LoginStartActivity start = openFromPhotoViewer();
        View facebook = start.findViewById(R.id.login_row_facebook);
        View box = start.findViewById(R.id.check_terms_confirm);

        tap(facebook);
        assertFalse(facebook.isEnabled());
        assertNull(shadowOf(start).getNextStartedActivity());

        box.performClick();
        assertTrue(start.findViewById(R.id.login_row_weibo).isEnabled());
        box.performClick();
        tap(start.findViewById(R.id.login_row_twitter));
        assertNull(shadowOf(start).getNextStartedActivity());

        box.performClick();
        tap(facebook);
        Intent login = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(LoginActivity.LOGIN_WITH_SNS.FACEBOOK, login.getSerializableExtra("loginWithSNS"));
        assertEquals(SPHERE_VIEW, login.getStringExtra("redirectPath"));
    }

    @Test
    public void finishedLoginReturnsToThePhotoWithItsParameters() {
        ServiceStandIn.registerUser("facebook", "Carol", "Caro");
        System.setProperty(LoginManager.ACCOUNT_PROPERTY, "Carol");
        LoginStartActivity start = openFromPhotoViewer();
        start.findViewById(R.id.check_terms_confirm).performClick();
        tap(start.findViewById(R.id.login_row_facebook));
        Intent intent = shadowOf(start).getNextStartedActivity();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        settle();

        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(SPHERE_VIEW, back.getDataString());
        assertEquals("post", back.getStringExtra("redirectTo"));
        assertEquals(PHOTO, back.getStringExtra("SPHERE_IMAGE_FILENAME"));
        assertEquals(ScreenMode.GallerySphere, back.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM"));
        assertEquals(LoginActivity.CALLED_FROM_LOGIN, back.getStringExtra("calledFrom"));
        assertEquals(LoginActivity.LOGIN_RESULT_OK, back.getStringExtra(LoginActivity.EXTRA_NAME_LOGIN_RESULT));
        assertEquals("Caro", login.getAccessToken().getUserName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void canceledFacebookLoginGoesNowhere() {
        LoginStartActivity start = openFromPhotoViewer();
        start.findViewById(R.id.check_terms_confirm).performClick();
        tap(start.findViewById(R.id.login_row_facebook));
        Intent intent = shadowOf(start).getNextStartedActivity();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        settle();

        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isLoggedIn());
    }
}
