package com.jalnevo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnevo.lib.PtpipInitiator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import standin.CameraStandIn;

import static com.jalnevo.CameraTestSupport.choose;
import static com.jalnevo.CameraTestSupport.rowStatus;
import static com.jalnevo.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera link through the app's screens: the clock set on resume, the album's camera row,
 * the camera's sleep and volume in settings, and Device Busy.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {

    /**
     * Robolectric's application, used for the shared preferences, string resources and the Wi-Fi
     * setup in the helpers.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CameraTestSupport.connectToCamera(app);
    }

    @After
    public void tearDown() {
        // Closing the static connector here keeps one test's open session from being seen by the
        // next test's activities.
        CameraTestSupport.disconnect(app);
    }

    @Test
    public void resumeSetsCameraClockAndRemembersConnection() throws Exception {
        assertNull(CameraStandIn.getClock());
        Robolectric.buildActivity(AlbumActivity.class).setup();

        assertTrue(waitUntil(() -> CameraStandIn.getClock() != null));
        // Accepts a camera clock within 60000 ms, one minute, of the test's own time.
        assertTrue(Math.abs(CameraStandIn.getClock().getTime() - new Date().getTime()) < 60000);
        // The connected-once flag is written after the connection is made, so it is polled too
        // rather than read once.
        assertTrue(waitUntil(() -> app.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE).getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE, false)));
    }

    @Test
    public void invalidCameraDialogsBoxKeepsItsOwnSetting() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Stores the movie-repeat key as false first; reading it back later with default true
        // fails if the key was removed or overwritten by the dialog's write.
        preferences.edit().putBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_MOVIE_REPEATING, false).commit();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        new ThetaBaseActivity.AlertInvalidThetaDialog().show(album.getFragmentManager(), null);
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Ticking the box must store the do-not-show flag at once, since the preferences are read
        // right after without waiting.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.check_box_do_not_show_invalid_theta_dialog_again).performClick();
        assertTrue(preferences.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_DO_NOT_SHOW_INVALID_THETA_DIALOG_AGAIN, false));
        assertFalse(preferences.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_MOVIE_REPEATING, true));
    }

    @Test
    public void albumShowsCameraRowInSingleAndTimeLapseMode() throws Exception {
        assertEquals(3, albumRows(1, R.drawable.img4));
        CameraTestSupport.disconnect(app);
        CameraTestSupport.connectToCamera(app);
        assertEquals(3, albumRows(3, R.drawable.img4));
    }

    @Test
    public void albumHidesCameraRowInMovieMode() throws Exception {
        // Mode 0 leaves two rows, one fewer than modes 1 and 3, and the album shows img6.
        assertEquals(2, albumRows(0, R.drawable.img6));
    }

    @Test
    public void albumDropsCameraRowWhenCameraConnectionDrops() throws Exception {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        assertTrue(waitUntil(() -> statusPicture(album) == R.drawable.img4));

        // Breaks the link from the camera's side while the album stays open.
        CameraStandIn.dropConnections();

        // The picture changes from img4 to img3, and the row count falls from three to two.
        assertTrue(waitUntil(() -> statusPicture(album) == R.drawable.img3));
        assertEquals(2, ((ListView) album.findViewById(R.id.album_list)).getAdapter().getCount());
    }

    @Test
    public void settingsReadAndWriteCameraSleepAndVolume() throws Exception {
        // A sleep delay of 420 seconds should read 420 / 60 = 7 minutes in the sleep row, and
        // volume 33 should read as the low label.
        CameraStandIn.setProperty(PtpipInitiator.PROPERTY_SLEEP_DELAY, 420);
        CameraStandIn.setProperty(PtpipInitiator.PROPERTY_AUDIO_VOLUME, 33);
        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
        assertTrue(waitUntil(() -> ("7" + app.getString(R.string.text_sleep_minute))
                .equals(rowStatus(settings, R.id.setting_row_sleep))));
        assertTrue(waitUntil(() -> app.getString(R.string.text_shutter_volume_low)
                .equals(rowStatus(settings, R.id.setting_row_volume))));

        // Item 0 of the sleep dialog writes 180 to the sleep delay and 3 + 5 = 8 to the auto power
        // off delay.
        choose(settings, R.id.setting_row_sleep, 0);
        assertTrue(waitUntil(() -> Long.valueOf(180).equals(CameraStandIn.getProperty(PtpipInitiator.PROPERTY_SLEEP_DELAY))));
        assertTrue(waitUntil(() -> Long.valueOf(3 + 5).equals(
                CameraStandIn.getProperty(PtpipInitiator.PROPERTY_AUTO_POWER_OFF_DELAY))));

        // Item 3 of the volume dialog writes 100, after which the row reads the high label.
        choose(settings, R.id.setting_row_volume, 3);
        assertTrue(waitUntil(() -> Long.valueOf(100).equals(CameraStandIn.getProperty(PtpipInitiator.PROPERTY_AUDIO_VOLUME))));
        assertTrue(waitUntil(() -> app.getString(R.string.text_shutter_volume_high)
                .equals(rowStatus(settings, R.id.setting_row_volume))));
    }

    @Test
    public void busyCameraShowsBusyToast() throws Exception {
        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
        assertTrue(waitUntil(() -> ("5" + app.getString(R.string.text_sleep_minute))
                .equals(rowStatus(settings, R.id.setting_row_sleep))));
        // Busy is set only after the row has loaded, so just the write from the dialog meets it.
        CameraStandIn.setBusy(true);

        choose(settings, R.id.setting_row_sleep, 0);

        assertTrue(waitUntil(() -> app.getString(R.string.text_common_fail_by_device_busy)
                .equals(ShadowToast.getTextOfLatestToast())));
        // The sleep delay is still 300, so item 0's write of 180 did not reach the busy camera.
        assertEquals(300L, CameraStandIn.getProperty(PtpipInitiator.PROPERTY_SLEEP_DELAY));
    }

    /**
     * @return The album's row count once its connection picture shows the expected state
     */
    private int albumRows(int mode, int picture) throws Exception {
        // The mode is set before the album is built, so it is already in place when the album
        // starts.
        CameraStandIn.setProperty(PtpipInitiator.PROPERTY_STILL_CAPTURE_MODE, mode);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // Waiting for the given picture ensures the row count is read after the album has the
        // camera's state, not from its first list.
        assertTrue(waitUntil(() -> statusPicture(album) == picture));
        return ((ListView) album.findViewById(R.id.album_list)).getAdapter().getCount();
    }

    private static int statusPicture(AlbumActivity album) {
        ImageView picture = (ImageView) album.findViewById(R.id.connection_status_picture);
        // 0 stands for no drawable; Android resource ids are never 0, so it never matches an
        // expected picture.
        return picture.getDrawable() == null ? 0 : shadowOf(picture.getDrawable()).getCreatedFromResId();
    }
}
