package com.jalnevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.jalnevo.sphere.ScreenMode;

import org.json.JSONObject;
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

/**
 * Job 11: PostActivity's counter, hashtags, privacy, Twitter and Weibo switches, and the settings Post returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PostActivitySettingsTest {
    private static final String IMAGE = "/photos/R0010001.JPG";

    private ActivityController<PostActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, IMAGE)
                .putExtra("EXTRA_NAME_OPEN_FROM_ALBUM", ScreenMode.AppSphere);
        ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void counterCountsHashTagsAndPostReturnsTheSettings() {
        PostActivity post = open().get();
        ((EditText) post.findViewById(R.id.photo_comment)).setText("Hello");
        assertEquals("251", text(post, R.id.text_count));

        ((Switch) post.findViewById(R.id.switch_hash_tag)).setChecked(true);
        ((Switch) post.findViewById(R.id.switch_local_hash_tag)).setChecked(true);
        // " #jalnevo" and " #jalnevo360"
        assertEquals("230", text(post, R.id.text_count));
        assertEquals(View.VISIBLE, post.findViewById(R.id.text_hash_tag).getVisibility());
        assertTrue(post.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).getBoolean("hash_tag_switch", false));

        View postButton = post.getWindow().getDecorView().findViewById(R.id.btn_post);
        ((EditText) post.findViewById(R.id.photo_comment)).setText(new String(new char[236]).replace('\0', 'a'));
        assertEquals("-1", text(post, R.id.text_count));
        assertEquals(Color.RED, ((TextView) post.findViewById(R.id.text_count)).getCurrentTextColor());
        assertFalse(postButton.isEnabled());

        ((EditText) post.findViewById(R.id.photo_comment)).setText("Lake");
        assertTrue(postButton.isEnabled());
        postButton.performClick();

        assertTrue(post.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        Intent result = shadowOf(post).getResultIntent();
        assertEquals("Lake", result.getStringExtra(PostActivity.EXTRA_NAME_NOTE));
        assertEquals("public", result.getStringExtra(PostActivity.EXTRA_NAME_PRIVACY));
        assertTrue(result.getBooleanExtra(PostActivity.EXTRA_NAME_HASH_TAG, false));
        assertTrue(result.getBooleanExtra(PostActivity.EXTRA_NAME_LOCAL_HASH_TAG, false));
        assertFalse(result.getBooleanExtra(PostActivity.EXTRA_NAME_POST_TWITTER, true));
        assertEquals(IMAGE, result.getStringExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME));
        assertEquals(ScreenMode.AppSphere, result.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM"));

        // The hashtag choice holds for the next post.
        PostActivity next = open().get();
        assertTrue(((Switch) next.findViewById(R.id.switch_hash_tag)).isChecked());
    }

    @Test
    public void switchesWithoutLoginOpenTheirLoginScreens() {
        PostActivity post = open().get();
        Switch twitter = (Switch) post.findViewById(R.id.switch_twitter);
        touch(twitter);
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("post", intent.getStringExtra("returnActivity"));
        assertEquals(IMAGE, intent.getStringExtra("CALLBACK_IMAGE_FILE_NAME"));
        assertFalse(twitter.isChecked());

        touch(post.findViewById(R.id.switch_weibo));
        intent = shadowOf(post).getNextStartedActivity();
        assertEquals(WeiboActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("post", intent.getStringExtra("returnActivity"));
    }

    @Test
    public void twitterPostsUntilUnlistedIsChosen() throws Exception {
        ActivityController<PostActivity> controller = open();
        PostActivity post = controller.get();
        post.setTwitterShareSetting(new twitter4j.auth.AccessToken("1-token", "secret"), "standin_user", "Standin User");
        post.setTwitterPost(true);
        controller.pause().resume();
        Switch twitter = (Switch) post.findViewById(R.id.switch_twitter);
        assertTrue(twitter.isChecked());

        new PostActivity.SettingPrivacyDialog().showAllowingStateLoss(post.getFragmentManager());
        shadowOf(getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idle();

        assertEquals(post.getString(R.string.text_privacy_unlisted),
                ((TextView) post.findViewById(R.id.setting_privacy).findViewById(R.id.setting_list_status)).getText().toString());
        assertFalse(twitter.isChecked());
        post.getWindow().getDecorView().findViewById(R.id.btn_post).performClick();
        Intent result = shadowOf(post).getResultIntent();
        assertEquals("unlisted", result.getStringExtra(PostActivity.EXTRA_NAME_PRIVACY));
        assertFalse(result.getBooleanExtra(PostActivity.EXTRA_NAME_POST_TWITTER, true));
    }

    @Test
    public void weiboSwitchNeedsAnUnexpiredToken() throws Exception {
        ActivityController<PostActivity> controller = open();
        PostActivity post = controller.get();
        post.setWeiboPost(true);
        post.setWeiboShareSetting(new com.jalnevo.weibo4j.http.AccessToken(
                new JSONObject("{\"access_token\":\"w\",\"uid\":\"7\",\"expires_in\":-60}")), "weibo_fan");
        controller.pause().resume();
        assertFalse(((Switch) post.findViewById(R.id.switch_weibo)).isChecked());

        post.setWeiboShareSetting(new com.jalnevo.weibo4j.http.AccessToken(
                new JSONObject("{\"access_token\":\"w\",\"uid\":\"7\",\"expires_in\":3600}")), "weibo_fan");
        controller.pause().resume();
        assertTrue(((Switch) post.findViewById(R.id.switch_weibo)).isChecked());
    }
}
