package com.jalnevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.sphere.ScreenMode;
import com.jalnevo.util.ImageUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ServiceStandIn;
import standin.StandInJpeg;
import standin.StandIns;
import standin.TwitterStandIn;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SphereViewActivityTest {

    private Context context;
    private File photo;

    @Before
    public void setUp() throws IOException {
        // The services are started before reset so each test starts against a running service; the
        // single-post count asserted below depends on the post list being cleared here.
        StandIns.start();
        ServiceStandIn.reset();
        context = RuntimeEnvironment.getApplication();
        // 400x200 is the 2:1 shape the viewer accepts, while the refusal test writes 300x200 with
        // otherwise equal arguments.
        photo = write("R0010001.JPG", StandInJpeg.jpeg(400, 200, 1, "RICOH", "THETA"));
    }

    private File write(String name, byte[] bytes) throws IOException {
        // The file goes straight into the directory ImageUtility reports, replacing any file of
        // the same name.
        File file = new File(ImageUtility.getPhotoDirectory(context), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Opens the viewer as the app album does. */
    private ActivityController<SphereViewActivity> open(File file) {
        return open(Uri.fromFile(file), ScreenMode.AppSphere);
    }

    private ActivityController<SphereViewActivity> open(Uri uri, ScreenMode mode) {
        // A plain Activity plays the caller, so the intent the viewer is built from carries
        // exactly the extras startView puts on it.
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        SphereViewActivity.startView(album, uri, mode);
        Intent intent = shadowOf(album).getNextStartedActivityForResult().intent;
        ActivityController<SphereViewActivity> controller =
                Robolectric.buildActivity(SphereViewActivity.class, intent).setup();
        // Runs whatever the viewer queued on the main looper during setup, so tests see its
        // settled state (for example, already finishing).
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static void logIn(SphereViewActivity activity) throws Exception {
        ServiceStandIn.registerUser("facebook", "alice", "Alice");
        // The user must be registered first: postAccessToken returns null for a "fb-" token of an
        // unknown user, as ThetaApiConnectorTest shows.
        activity.saveAccessToken(ThetaApiConnector.postAccessToken("fb-alice"));
    }

    /** Post, then PostActivity's result with these settings; waits for the posting to end. */
    private static String post(SphereViewActivity activity, Intent settings) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_sphere_view_post);
        Intent postIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PostActivity.class.getName(), postIntent.getComponent().getClassName());
        // Delivering RESULT_OK with the settings as PostActivity's answer is what starts the
        // upload.
        shadow.receiveResult(postIntent, Activity.RESULT_OK, settings);
        TextView status = (TextView) activity.findViewById(R.id.sphere_view_share_status);
        // The status shows the sharing text right after the result, before any wait, so the upload
        // has not finished on the main thread by then.
        assertEquals(activity.getString(R.string.sphere_view_sharing), status.getText().toString());
        // Polls for at most 200 x 50 ms = 10 s, idling the looper each time so the result posted
        // back can update the status; after a timeout the sharing text itself is returned.
        for (int i = 0; i < 200 && activity.getString(R.string.sphere_view_sharing).equals(status.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return status.getText().toString();
    }

    private static Intent settings(String note, boolean hashTag, boolean twitter) {
        // One hashTag flag sets both hash tag extras, and privacy is always "public".
        return new Intent().putExtra(PostActivity.EXTRA_NAME_NOTE, note)
                .putExtra(PostActivity.EXTRA_NAME_PRIVACY, "public")
                .putExtra(PostActivity.EXTRA_NAME_HASH_TAG, hashTag)
                .putExtra(PostActivity.EXTRA_NAME_LOCAL_HASH_TAG, hashTag)
                .putExtra(PostActivity.EXTRA_NAME_POST_TWITTER, twitter);
    }

    @Test
    public void loggedInUserPostsAnAlbumPhoto() throws Exception {
        SphereViewActivity activity = open(photo).get();
        logIn(activity);

        assertEquals(activity.getString(R.string.sphere_view_post_success), post(activity, settings("Lake", true, false)));

        List<Map<String, String>> posts = ServiceStandIn.getPosts();
        assertEquals(1, posts.size());
        // With hash tags on, the note "Lake" is stored with both tags appended: "Lake #jalnevo
        // #jalnevo360".
        assertEquals("Lake #jalnevo #jalnevo360", posts.get(0).get("note"));
        assertEquals("public", posts.get(0).get("privacy"));
        // The uploaded image must be byte-for-byte the file on disk.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                ServiceStandIn.getUploadedImage(posts.get(0).get("sphere_id")));
        assertEquals(activity.getString(R.string.sphere_view_post_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notLoggedInUserLogsInAndComesBackToPost() throws Exception {
        ActivityController<SphereViewActivity> controller = open(photo);
        SphereViewActivity activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.menu_sphere_view_post);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginStartActivity.class.getName(), login.getComponent().getClassName());
        String redirectPath = login.getStringExtra("redirectPath");
        // The photo path travels twice: as the SPHERE_IMAGE_FILENAME query parameter of
        // redirectPath and in the redirectParams map.
        assertTrue(redirectPath.startsWith("jalnevo://sphere/view"));
        // What Twitter's and Weibo's login read back, and what Facebook's returns.
        assertEquals(photo.getPath(), Uri.parse(redirectPath).getQueryParameter("SPHERE_IMAGE_FILENAME"));
        @SuppressWarnings("unchecked")
        Map<String, String> params = (HashMap<String, String>) login.getSerializableExtra("redirectParams");
        assertEquals("post", params.get("redirectTo"));

        // LoginActivity's redirect after the login.
        logIn(activity);
        // Builds the ACTION_VIEW intent a finished login sends back, with the redirect URI and the
        // "post" target, and hands it to the running activity through newIntent.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectPath))
                .putExtra("redirectTo", "post").putExtra("SPHERE_IMAGE_FILENAME", params.get("SPHERE_IMAGE_FILENAME"));
        controller.newIntent(back);
        Intent postIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PostActivity.class.getName(), postIntent.getComponent().getClassName());
        // After coming back, the viewer goes straight to PostActivity with the same photo path and
        // without another menu click.
        assertEquals(photo.getPath(), postIntent.getStringExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME));
    }

    @Test
    public void twitterOnTweetsTheNoteAndThePostsPage() throws Exception {
        SphereViewActivity activity = open(photo).get();
        logIn(activity);
        // The user's Twitter sign-in, as TwitterActivity stores it.
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(TwitterStandIn.CONSUMER_KEY, TwitterStandIn.CONSUMER_SECRET);
        RequestToken requestToken = twitter.getOAuthRequestToken("jalnevo://twitter");
        HttpURLConnection approve = (HttpURLConnection) new URL(requestToken.getAuthenticationURL()).openConnection();
        approve.setInstanceFollowRedirects(false);
        String verifier = Uri.parse(approve.getHeaderField("Location")).getQueryParameter("oauth_verifier");
        activity.setTwitterShareSetting(twitter.getOAuthAccessToken(requestToken, verifier), "standin_user", "Standin User");

        assertEquals(activity.getString(R.string.sphere_view_post_success), post(activity, settings("Sea", false, true)));

        String sphereId = ServiceStandIn.getPosts().get(0).get("sphere_id");
        // With hash tags off, the tweet is the note, a space and the share URL built from the new
        // post's sphere_id.
        assertEquals("Sea https://www.test.example/s/" + sphereId, TwitterStandIn.lastTweet());
    }

    @Test
    public void aGalleryPhotoIsCopiedForThePostScreen() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves the photo's bytes for this content URI, as a gallery
        // pick would.
        shadowOf(context.getContentResolver()).registerInputStream(picked, new FileInputStream(photo));
        SphereViewActivity activity = open(picked, ScreenMode.GallerySphere).get();
        logIn(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_sphere_view_post);
        Intent postIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        File copy = new File(postIntent.getStringExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME));
        // A gallery URI is no file path, so PostActivity gets a copy; its bytes must equal the
        // original's.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(ScreenMode.GallerySphere, postIntent.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM"));
    }

    @Test
    public void aPhotoThatIsNotEquirectangularIsRefused() throws Exception {
        // 300x200 is not 2:1, so the viewer finishes at once and shows the select_panorama_photo
        // toast.
        File square = write("R0010002.JPG", StandInJpeg.jpeg(300, 200, 2, "RICOH", "THETA"));
        SphereViewActivity activity = open(square).get();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.select_panorama_photo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingUploadShowsTheFailureAndPostsNothing() throws Exception {
        SphereViewActivity activity = open(photo).get();
        logIn(activity);
        // Switching the service off after login makes only the upload fail.
        ServiceStandIn.setAvailable(false);

        assertEquals(activity.getString(R.string.sphere_view_post_failure), post(activity, settings("Lake", false, false)));

        assertTrue(ServiceStandIn.getPosts().isEmpty());
        assertEquals(activity.getString(R.string.sphere_view_post_failure), ShadowToast.getTextOfLatestToast());
        // On failure the viewer shows the failure text and toast but stays open.
        assertFalse(activity.isFinishing());
    }
}
