package com.jalnevo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.ServiceStandIn;
import standin.StandIns;
import standin.TwitterStandIn;
import standin.WeiboStandIn;

import static com.jalnevo.CameraTestSupport.rowStatus;
import static com.jalnevo.CameraTestSupport.settle;
import static com.jalnevo.CameraTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Twitter and Weibo share logins, the Twitter sign-in of a new user, and the WeChat switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {
    /**
     * AsyncTasks run only when settle drains this executor, so each hop finishes its background
     * work before its started intent is read.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        StandIns.start();
        ServiceStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        TwitterStandIn.signIn("standin_user", "Standin User");
        WeiboStandIn.signIn("standin_weibo");
        executor.shutdownNow();
    }

    /**
     * A null intent builds the activity with its default launch intent.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Work is settled first, because the next activity is often started from a finished background
     * task. A missing intent fails with the activity's name.
     */
    private Intent next(Activity activity) {
        settle(executor);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started by " + activity.getClass().getSimpleName(), intent);
        return intent;
    }

    /** The browser or WebView: the page's redirect. */
    private static String redirectOf(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location can be read just as the browser
        // or WebView would receive them.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }

    /** Goes through the authenticate page; returns what the app-scheme callback starts. */
    private Intent twitterCallback(Intent browser) throws Exception {
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The authenticate page redirects to a jalnevo-scheme URI. It is delivered to
        // TwitterActivity as a VIEW intent, the same way the browser would hand it back.
        Uri callback = Uri.parse(redirectOf(browser.getDataString()));
        assertEquals("jalnevo", callback.getScheme());
        Intent intent = new Intent(Intent.ACTION_VIEW, callback);
        intent.setClass(RuntimeEnvironment.getApplication(), TwitterActivity.class);
        return next(open(TwitterActivity.class, intent));
    }

    /** Lets the WebView follow the authorize page's redirect; returns the activity it starts. */
    private Intent weiboRedirect(Activity activity) throws Exception {
        settle(executor);
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        String location = redirectOf(shadowOf(webView).getLastLoadedUrl());
        // The WebView client must take over the redirect, which returns true, and start the next
        // activity itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
        return next(activity);
    }

    @Test
    public void twitterShareLoginFromSettingsShowsScreenNameAndTurnsOff() throws Exception {
        SettingTopActivity settings = open(SettingTopActivity.class, null);
        settings.findViewById(R.id.setting_row_twitter).performClick();
        Intent twitter = next(settings);

        // Settings starts TwitterActivity, which opens the browser. The callback then returns to
        // settings with the result.
        Intent back = twitterCallback(next(open(TwitterActivity.class, twitter)));
        assertEquals(SettingTopActivity.class.getName(), back.getComponent().getClassName());
        // The returned intent reopens settings, which then shows the screen name with an @ in
        // front.
        settings = open(SettingTopActivity.class, back);
        assertEquals("@standin_user", rowStatus(settings, R.id.setting_row_twitter));

        settings.findViewById(R.id.setting_row_twitter).performClick();
        settle(executor);
        // Clicking the row again asks for confirmation. Confirming clears the share setting and
        // sets the status to off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(executor);
        assertEquals(settings.getString(R.string.text_share_status_off), rowStatus(settings, R.id.setting_row_twitter));
        assertNull(settings.getTwitterShareSetting());
    }

    @Test
    public void weiboShareLoginFromSettingsShowsScreenNameAndTurnsOff() throws Exception {
        WeiboStandIn.signIn("weibo_fan");
        SettingTopActivity settings = open(SettingTopActivity.class, null);
        settings.findViewById(R.id.setting_row_weibo).performClick();
        WeiboActivity authorize = open(WeiboActivity.class, next(settings));

        Intent back = next(open(WeiboActivity.class, weiboRedirect(authorize)));
        assertEquals(SettingTopActivity.class.getName(), back.getComponent().getClassName());
        settings = open(SettingTopActivity.class, back);
        assertEquals("@weibo_fan", rowStatus(settings, R.id.setting_row_weibo));
        // A fresh Weibo login must not count as expired.
        assertFalse(settings.isWeiboTokenExpired());

        settings.findViewById(R.id.setting_row_weibo).performClick();
        settle(executor);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(executor);
        assertEquals(settings.getString(R.string.text_share_status_off), rowStatus(settings, R.id.setting_row_weibo));
        assertNull(settings.getWeiboShareSetting());
    }

    @Test
    public void newTwitterUserReachesSignUpWithDisplayName() throws Exception {
        TwitterStandIn.signIn("newbie", "New Bie");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("loginWithSNS", LoginActivity.LOGIN_WITH_SNS.TWITTER)
                .putExtra("redirectPath", "jalnevo://setting/top");

        Intent loginComplete = twitterCallback(next(open(LoginActivity.class, intent)));
        assertEquals(TwitterActivity.ACTION_LOGIN_COMPLETE, loginComplete.getAction());
        // The login-complete intent goes back to LoginActivity, which sends this new user on to
        // sign-up.
        Intent signUp = next(open(LoginActivity.class, loginComplete));

        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        ActivityController<SignUpActivity> screen = Robolectric.buildActivity(SignUpActivity.class, signUp).setup();
        EditText name = (EditText) screen.get().findViewById(R.id.account_name);
        // The display name from Twitter fills in the account name field.
        assertEquals("New Bie", name.getText().toString());

        // Turned while the name is edited, the screen keeps the new name.
        name.setText("Bie");
        // Recreating the activity must keep the edited text, not load the Twitter name again.
        SignUpActivity recreated = screen.recreate().get();
        assertEquals("Bie", ((EditText) recreated.findViewById(R.id.account_name)).getText().toString());
    }

    @Test
    public void canceledWeiboLoginGoesBackToThePathAfterLogin() throws Exception {
        // With no one signed in, the authorize page redirects as a cancel, and login still returns
        // to its redirect path.
        WeiboStandIn.signIn(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("loginWithSNS", LoginActivity.LOGIN_WITH_SNS.WEIBO)
                .putExtra("redirectPath", "jalnevo://setting/top");

        Intent back = next(open(WeiboActivity.class, weiboRedirect(open(LoginActivity.class, intent))));

        assertEquals(SettingTopActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void weChatSwitchStaysOffWithToastWhenWeChatIsMissing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, "R0010001.JPG");
        PostActivity post = open(PostActivity.class, intent);
        Switch wechat = (Switch) post.findViewById(R.id.switch_wechat);

        // WeChat is not installed at first, so the touch leaves the switch off and shows a toast.
        touch(wechat);
        settle(executor);
        assertFalse(wechat.isChecked());
        assertEquals(post.getString(R.string.wechat_app_is_invalid), ShadowToast.getTextOfLatestToast());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        // Once a package with the WeChat name is installed, the same touch turns the switch on.
        shadowOf(post.getPackageManager()).installPackage(info);
        touch(wechat);
        settle(executor);
        assertTrue(wechat.isChecked());
    }
}
