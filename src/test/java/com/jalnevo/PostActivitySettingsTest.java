/*
 * Robolectric tests of the post screen's character counter, hashtag and privacy rows, share
 * switches and the result intent that the Post button returns. open() starts the screen for a
 * fixed image path and screen mode, and post() clicks Post and checks for RESULT_OK. touch() sends
 * a lone up event to a share switch. Without a login the switch stays off and the matching login
 * screen starts instead.
 */
package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jalnevo.sphere.ScreenMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PostActivity's counter, hashtags, privacy, share switches and the settings Post returns. */
@RunWith(RobolectricTestRunner.class)
public class PostActivitySettingsTest {
    private static final String IMAGE = "/photos/R0010001.JPG";

    /**
     * The screen mode extra is expected back unchanged in the result intent.
     */
    private static ActivityController<PostActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, IMAGE)
                .putExtra("EXTRA_NAME_OPEN_FROM_ALBUM", ScreenMode.AppSphere);
        return Robolectric.buildActivity(PostActivity.class, intent).setup();
    }

    private static TextView view(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Post; returns the result the caller gets. */
    private static Intent post(PostActivity activity) {
        // The Post button is found through the decor view rather than the content view.
        activity.getWindow().getDecorView().findViewById(R.id.btn_post).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void counterCountsHashTagsAndPostReturnsTheSettings() {
        PostActivity activity = open().get();
        view(activity, R.id.photo_comment).setText("Hello");
        // Five characters leave 251, so the counter starts from 256.
        assertEquals("251", view(activity, R.id.text_count).getText().toString());
        // Off, each row keeps its caption and hides its tag; on, the tag shows.
        assertEquals(activity.getString(R.string.text_hash_tag_switch), view(activity, R.id.switch_hash_tag).getText().toString());
        assertEquals(activity.getString(R.string.text_local_hash_tag_switch), view(activity, R.id.switch_local_hash_tag).getText().toString());
        assertEquals(View.GONE, view(activity, R.id.text_hash_tag).getVisibility());
        ((Switch) view(activity, R.id.switch_hash_tag)).setChecked(true);
        ((Switch) view(activity, R.id.switch_local_hash_tag)).setChecked(true);
        assertEquals(View.VISIBLE, view(activity, R.id.text_local_hash_tag).getVisibility());
        // less " #jalnevo" and " #jalnevo360"
        assertEquals("230", view(activity, R.id.text_count).getText().toString());

        // 236 characters plus the 21 tag characters come to 257, one over 256, so the counter
        // shows -1 and Post is disabled.
        view(activity, R.id.photo_comment).setText(new String(new char[236]).replace('\0', 'a'));
        assertEquals("-1", view(activity, R.id.text_count).getText().toString());
        assertFalse(activity.getWindow().getDecorView().findViewById(R.id.btn_post).isEnabled());

        view(activity, R.id.photo_comment).setText("Lake");
        Intent result = post(activity);
        assertEquals("Lake", result.getStringExtra(PostActivity.EXTRA_NAME_NOTE));
        assertEquals("public", result.getStringExtra(PostActivity.EXTRA_NAME_PRIVACY));
        assertTrue(result.getBooleanExtra(PostActivity.EXTRA_NAME_HASH_TAG, false));
        assertTrue(result.getBooleanExtra(PostActivity.EXTRA_NAME_LOCAL_HASH_TAG, false));
        assertEquals(ScreenMode.AppSphere, result.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM"));
    }

    @Test
    public void switchesWithoutLoginOpenTheirLoginScreens() {
        PostActivity activity = open().get();
        Intent twitter = touch(activity, R.id.switch_twitter);
        assertEquals(TwitterActivity.class.getName(), twitter.getComponent().getClassName());
        assertEquals(IMAGE, twitter.getStringExtra("CALLBACK_IMAGE_FILE_NAME"));
        Intent weibo = touch(activity, R.id.switch_weibo);
        assertEquals(WeiboActivity.class.getName(), weibo.getComponent().getClassName());
        assertEquals("post", weibo.getStringExtra("returnActivity"));
    }

    /** Touches a switch; returns what that starts. */
    private static Intent touch(PostActivity activity, int id) {
        long now = SystemClock.uptimeMillis();
        // Only an up event is sent. The assertions expect the switch to stay off and a login
        // screen to be started.
        view(activity, id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(((Switch) view(activity, id)).isChecked());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void twitterPostsUntilUnlistedIsChosen() {
        ActivityController<PostActivity> controller = open();
        PostActivity activity = controller.get();
        // Stores a Twitter login as a token, user name and display name, so the switch can turn on
        // without opening the login screen.
        activity.setTwitterShareSetting(new twitter4j.auth.AccessToken("1-token", "secret"), "standin_user", "Standin User");
        activity.setTwitterPost(true);
        // Pausing and resuming lets the screen refresh its rows from the stored share settings
        // before posting.
        controller.pause().resume();
        assertTrue(post(activity).getBooleanExtra(PostActivity.EXTRA_NAME_POST_TWITTER, false));

        activity.findViewById(R.id.setting_privacy).performClick();
        shadowOf(getMainLooper()).idle();
        // Item 1 of the privacy dialog is unlisted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(activity.getString(R.string.text_privacy_unlisted), CameraTestSupport.rowStatus(activity, R.id.setting_privacy));
        Intent result = post(activity);
        assertEquals("unlisted", result.getStringExtra(PostActivity.EXTRA_NAME_PRIVACY));
        // Choosing unlisted turns Twitter posting off, even though it was on before.
        assertFalse(result.getBooleanExtra(PostActivity.EXTRA_NAME_POST_TWITTER, true));
    }
}
