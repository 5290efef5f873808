package com.jalnevo.entity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.jalnevo.LoginActivity;
import com.jalnevo.R;
import com.jalnevo.SettingTopActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.ServiceStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: Facebook login, post and logout through entity.Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private final PausedExecutorService executor = new PausedExecutorService();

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

    /** Posts a link; returns the post id, or "error" / "cancel". */
    private static String post() {
        final List<String> outcome = new ArrayList<String>();
        Facebook.post("Lake", "https://www.test.example/s/1", "https://www.test.example/t/1.jpg",
                new FacebookCallback<Sharer.Result>() {
                    public void onSuccess(Sharer.Result result) {
                        outcome.add(result.getPostId());
                    }

                    public void onCancel() {
                        outcome.add("cancel");
                    }

                    public void onError(FacebookException error) {
                        outcome.add("error");
                    }
                });
        return outcome.get(0);
    }

    @Test
    public void loggedInUserPostsUntilLoggingOutInSettings() {
        ServiceStandIn.start();
        ServiceStandIn.reset();
        ServiceStandIn.registerUser("facebook", "Dana", "Dana D");
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty(LoginManager.ACCOUNT_PROPERTY, "Dana");
        Intent intent = new Intent(app, LoginActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("loginWithSNS", LoginActivity.LOGIN_WITH_SNS.FACEBOOK)
                .putExtra("redirectPath", "jalnevo://setting/top");
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        settle();

        assertTrue(Facebook.isFacebookLogin(app));
        assertEquals("fb-Dana", AccessToken.getCurrentAccessToken().getToken());
        assertTrue(post().startsWith("fb-Dana_"));

        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
        settle();
        settings.findViewById(R.id.setting_row_login_logout).performClick();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(settings.isLoggedIn());
        assertFalse(Facebook.isFacebookLogin(app));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("error", post());
    }
}
