package com.jalnevo;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.entity.Facebook;
import com.jalnevo.util.ImageUtility;
import com.jalnevo.util.LocalizationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.ServiceStandIn;
import standin.StandInJpeg;
import standin.StandIns;

import static android.os.Looper.getMainLooper;
import static com.jalnevo.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook login, post and logout, analytics events, and the region. */
@RunWith(RobolectricTestRunner.class)
public class ServiceIntegrationsTest {
    /**
     * Every activity in these tests is built against the same Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** @return the Facebook post id, or "error" */
    private static String postToFacebook() {
        // The anonymous callback can only write to an effectively final holder, so a one-slot
        // array carries the outcome out. It is read as soon as post returns, so only callbacks run
        // before then count. A cancel leaves null.
        final String[] outcome = new String[1];
        Facebook.post("Lake", "https://www.test.example/s/1", "https://www.test.example/t/1.jpg",
                new FacebookCallback<Sharer.Result>() {
                    public void onSuccess(Sharer.Result result) {
                        outcome[0] = result.getPostId();
                    }

                    public void onCancel() {
                    }

                    public void onError(FacebookException error) {
                        outcome[0] = "error";
                    }
                });
        return outcome[0];
    }

    @Test
    public void facebookUserPostsUntilLoggingOutInSettings() {
        // AsyncTasks now queue on this paused executor and run only when settle drains it, so the
        // test decides when background work finishes.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ServiceStandIn.start();
        ServiceStandIn.reset();
        ServiceStandIn.registerUser("facebook", "Dana", "Dana D");
        // The property is set only while LoginActivity goes through setup, and is cleared at once
        // so later logins do not reuse the Dana account.
        System.setProperty(LoginManager.ACCOUNT_PROPERTY, "Dana");
        Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("loginWithSNS", LoginActivity.LOGIN_WITH_SNS.FACEBOOK)
                .putExtra("redirectPath", "jalnevo://setting/top")).setup();
        System.clearProperty(LoginManager.ACCOUNT_PROPERTY);
        CameraTestSupport.settle(executor);
        assertTrue(Facebook.isFacebookLogin(app));
        assertTrue(postToFacebook().startsWith("fb-Dana_"));

        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
        settings.findViewById(R.id.setting_row_login_logout).performClick();
        // Idling the main looper lets the confirm dialog appear before its positive button is
        // clicked, and the second idle lets the logout finish before the asserts.
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(settings.isLoggedIn());
        assertFalse(Facebook.isFacebookLogin(app));
        // After logout the same post reaches onError, so the helper returns "error" and not a post
        // id.
        assertEquals("error", postToFacebook());
        // The executor is shut down last, after every queued task has been settled.
        executor.shutdownNow();
    }

    /** "category action label" of the analytics events sent since the given count. */
    private List<String> eventsSince(int count) {
        // Hits sent before count, including those from earlier tests in the same process, are
        // skipped by taking a sublist from count.
        List<String> events = new ArrayList<String>();
        List<Map<String, String>> sent = EasyTracker.getInstance(app).getSent();
        for (Map<String, String> hit : sent.subList(count, sent.size())) {
            // &ec, &ea and &el hold category, action and label. A hit without one of them shows
            // the word null in its place.
            events.add(hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&el"));
        }
        return events;
    }

    @Test
    public void photoViewerEventsAreTrackedWithTheirLabels() throws Exception {
        StandIns.start();
        ServiceStandIn.reset();
        ServiceStandIn.registerUser("facebook", "alice", "Alice");
        File photo = new File(ImageUtility.getPhotoDirectory(app), "R0010001.JPG");
        Files.write(photo.toPath(), StandInJpeg.jpeg(400, 200, 1, "RICOH", "THETA"));
        // The hit count is taken before the viewer is built, so the viewer's own open event is the
        // first of the three.
        int count = EasyTracker.getInstance(app).getSent().size();
        SphereViewActivity viewer = Robolectric.buildActivity(SphereViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo), app, SphereViewActivity.class)).setup().get();
        viewer.saveAccessToken(ThetaApiConnector.postAccessToken("fb-alice"));

        // The post menu item starts PostActivity for a result. The same intent is then answered
        // twice: once cancelled, then OK with both hashtag flags set.
        shadowOf(viewer).clickMenuItem(R.id.menu_sphere_view_post);
        Intent post = shadowOf(viewer).getNextStartedActivityForResult().intent;
        shadowOf(viewer).receiveResult(post, Activity.RESULT_CANCELED, post);
        shadowOf(viewer).receiveResult(post, Activity.RESULT_OK, new Intent()
                .putExtra(PostActivity.EXTRA_NAME_HASH_TAG, true).putExtra(PostActivity.EXTRA_NAME_LOCAL_HASH_TAG, true));

        // Polling waits for exactly three new hits, since they may not all be recorded right away.
        // Their order is open, cancel, then the post with its hashtag labels.
        assertTrue(waitUntil(() -> eventsSince(count).size() == 3));
        assertEquals("uiAction sphereview sphereview open", eventsSince(count).get(0));
        assertEquals("uiAction post cancel", eventsSince(count).get(1));
        assertEquals("uiAction post hashTag localHashTag post from app", eventsSince(count).get(2));
    }

    private int visibility(Class<? extends Activity> type, int id) {
        // Each call builds a new activity, so it reads the region flag as it stands at that
        // moment. The file-name extra is the one PostActivity reads.
        Intent intent = new Intent(app, type).putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, "/photos/R0010001.JPG");
        return Robolectric.buildActivity(type, intent).setup().get().findViewById(id).getVisibility();
    }

    @Test
    public void chinaBuildSpeaksChineseAndHidesFacebookAndTwitter() throws Exception {
        Locale locale = Locale.getDefault();
        // This is checked before the flag is switched, so the later GONE for Twitter is caused by
        // the China setting alone.
        assertEquals(View.VISIBLE, visibility(LoginStartActivity.class, R.id.login_row_twitter));
        // The China build, as its flavor sets it when the class loads.
        Field china = LocalizationUtil.class.getDeclaredField("mIsChina");
        // The field is static, so it is read and written with a null target.
        china.setAccessible(true);
        china.setBoolean(null, true);
        try {
            assertEquals(Locale.CHINA, LocalizationUtil.createLocalizedContext(app)
                    .getResources().getConfiguration().getLocales().get(0));
            LocalizationUtil.setDefaultLocale();
            assertEquals(Locale.CHINA, Locale.getDefault());
            assertEquals(View.GONE, visibility(LoginStartActivity.class, R.id.login_row_facebook));
            assertEquals(View.GONE, visibility(LoginStartActivity.class, R.id.login_row_twitter));
            assertEquals(View.VISIBLE, visibility(LoginStartActivity.class, R.id.login_row_weibo));
            assertEquals(View.GONE, visibility(PostActivity.class, R.id.twitter));
        } finally {
            china.setBoolean(null, false);
            Locale.setDefault(locale);
        }
    }
}
