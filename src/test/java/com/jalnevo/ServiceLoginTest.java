package com.jalnevo;

import android.content.Intent;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ServiceStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest {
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

    /** Logs in with Facebook as the given account, from the settings screen. */
    private LoginActivity logInWithFacebook(String account) {
        System.setProperty(LoginManager.ACCOUNT_PROPERTY, account);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("loginWithSNS", LoginActivity.LOGIN_WITH_SNS.FACEBOOK)
                .putExtra("redirectPath", "jalnevo://setting/top");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        settle();
        return login;
    }

    @Test
    public void aNewFacebookUserSignsUpAndEndsLoggedIn() {
        LoginActivity login = logInWithFacebook("Alice");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        assertNull(login.getAccessToken());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
        settle();
        signUp.btnComplete.performClick();
        settle();
        assertEquals("Alice", ServiceStandIn.getUser("facebook", "Alice").get("name"));
        assertTrue(signUp.isAccessTokenEnabled());
        assertEquals("Alice", signUp.getAccessToken().getUserName());
    }

    @Test
    public void anExistingFacebookUserIsLoggedInStraightAway() {
        ServiceStandIn.registerUser("facebook", "Bob", "Bobby");
        LoginActivity login = logInWithFacebook("Bob");
        assertTrue(login.isAccessTokenEnabled());
        assertEquals("Bobby", login.getAccessToken().getUserName());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals("jalnevo://setting/top", next.getDataString());
    }
}
