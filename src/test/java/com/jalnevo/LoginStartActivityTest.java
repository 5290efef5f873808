/*
 * Checks the login start screen as the photo viewer opens it. Its login rows start LoginActivity
 * only while the terms box is ticked, the tick survives recreation, and a login or sign-up sends
 * the user back to the photo's view intent with the post parameters and an OK result. AsyncTasks
 * run on a PausedExecutorService, so nothing runs until settle drains it together with the main
 * looper. Each tap is settled before the next started intent is read. ServiceStandIn plays the
 * login service, and LoginManager's account property picks the Facebook account; tearDown clears
 * that property and stops the executor.
 */
package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.facebook.login.LoginManager;
import com.jalnevo.sphere.ScreenMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

import standin.ServiceStandIn;

import static com.jalnevo.CameraTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms box; back to the photo after login or sign-up. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartActivityTest {
    private static final String PHOTO = "/photos/R0010001.JPG";
    /**
     * The view URI the photo viewer passes; LoginActivity's redirectPath and the intent back to
     * the photo must both equal it.
     */
    private static final String SPHERE_VIEW = "jalnevo://sphere/view?SPHERE_IMAGE_FILENAME=" + PHOTO;
    /**
     * A new executor for each test instance; setUp installs it for AsyncTasks and tearDown shuts
     * it down.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        ServiceStandIn.start();
        ServiceStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        // Clearing the account property keeps one test's Facebook account from leaking into the
        // next.
        System.clearProperty(LoginManager.ACCOUNT_PROPERTY);
        executor.shutdownNow();
    }

    private Intent tap(Activity activity, int id) {
        // Dispatches a down/up pair instead of performClick, then settles so that any task the tap
        // starts has run; a null result means nothing was started.
        CameraTestSupport.touch(activity.findViewById(id));
        settle(executor);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The login screen as the photo viewer opens it before a post. */
    private LoginStartActivity openFromPhotoViewer() {
        // A plain activity stands in as the photo viewer, only so the started intent can be
        // captured.
        Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("redirectTo", "post");
        params.put("SPHERE_IMAGE_FILENAME", PHOTO);
        LoginStartActivity.startViewLogin(viewer, SPHERE_VIEW, params, ScreenMode.GallerySphere);
        // Builds LoginStartActivity from exactly the intent that startViewLogin produced.
        return Robolectric.buildActivity(LoginStartActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
    }

    private LoginActivity logInWithFacebook(String account) {
        System.setProperty(LoginManager.ACCOUNT_PROPERTY, account);
        LoginStartActivity start = openFromPhotoViewer();
        // One click ticks the terms box, which the Facebook row needs.
        start.findViewById(R.id.check_terms_confirm).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap(start, R.id.login_row_facebook)).setup().get();
        // Settling lets LoginActivity's login tasks finish before the caller reads its next
        // intent.
        settle(executor);
        return login;
    }

    /**
     * Checks that the intent the activity started last carries the sphere view URI, redirectTo,
     * the photo name and the gallery screen mode given to openFromPhotoViewer, plus the OK login
     * result.
     */
    private static void assertBackToPost(Activity activity) {
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(SPHERE_VIEW, back.getDataString());
        assertEquals("post", back.getStringExtra("redirectTo"));
        assertEquals(PHOTO, back.getStringExtra("SPHERE_IMAGE_FILENAME"));
        assertEquals(ScreenMode.GallerySphere, back.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM"));
        assertEquals(LoginActivity.LOGIN_RESULT_OK, back.getStringExtra(LoginActivity.EXTRA_NAME_LOGIN_RESULT));
    }

    @Test
    public void loginRowsWorkOnlyWhileTheTermsBoxIsTicked() {
        LoginStartActivity start = openFromPhotoViewer();
        View box = start.findViewById(R.id.check_terms_confirm);
        // The box starts unticked, so the Facebook row starts nothing.
        assertNull(tap(start, R.id.login_row_facebook));
        // Two clicks tick the box and untick it again, so the Weibo row is refused as well.
        box.performClick();
        box.performClick();
        assertNull(tap(start, R.id.login_row_weibo));

        // The third click leaves the box ticked, and the Weibo row now opens the Weibo login.
        box.performClick();
        Intent login = tap(start, R.id.login_row_weibo);
        assertEquals(LoginActivity.LOGIN_WITH_SNS.WEIBO, login.getSerializableExtra("loginWithSNS"));
        assertEquals(SPHERE_VIEW, login.getStringExtra("redirectPath"));
    }

    @Test
    public void aTickedTermsBoxKeepsTheRowsWorkingWhenTheScreenIsRecreated() {
        // A second controller is built from the first screen's intent so that recreate can be
        // called on it.
        ActivityController<LoginStartActivity> screen = Robolectric.buildActivity(LoginStartActivity.class,
                openFromPhotoViewer().getIntent()).setup();
        screen.get().findViewById(R.id.check_terms_confirm).performClick();
        // recreate takes the screen through saving and restoring its state.
        LoginStartActivity recreated = screen.recreate().get();
        assertTrue(((CheckBox) recreated.findViewById(R.id.check_terms_confirm)).isChecked());
        Intent login = tap(recreated, R.id.login_row_weibo);
        assertEquals(LoginActivity.LOGIN_WITH_SNS.WEIBO, login.getSerializableExtra("loginWithSNS"));
    }

    @Test
    public void knownUserGoesBackToPostThePhoto() {
        // Registers Carol for facebook with the user name Caro; the token's name then shows the
        // service's user name, not the account.
        ServiceStandIn.registerUser("facebook", "Carol", "Caro");
        LoginActivity login = logInWithFacebook("Carol");
        assertBackToPost(login);
        assertEquals("Caro", login.getAccessToken().getUserName());
    }

    @Test
    public void newUserSignsUpAndGoesBackToPostThePhoto() {
        // Dave is not registered, so LoginActivity starts SignUpActivity instead of going back.
        LoginActivity login = logInWithFacebook("Dave");
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        settle(executor);
        signUp.btnComplete.performClick();
        // Settling lets the sign-up tasks finish before the intent back is read.
        settle(executor);
        assertBackToPost(signUp);
        assertEquals("Dave", signUp.getAccessToken().getUserName());
    }
}
