/*
 * Robolectric tests drive the 360-degree movie viewer activity end to end against a generated MP4
 * file and a shadow media player. setUp writes the movie file and registers its 12-second duration
 * with ShadowMediaPlayer. It also installs a create listener that reports the frame size, so every
 * activity built afterwards sees the same movie. Each test builds the activity from a VIEW intent
 * and idles the main looper so posted work runs. It then checks the movie state, the controller
 * panel fragment and private fields read by reflection. The frame height is a field so that one
 * test can change it before the activity is created.
 */
package com.jalnevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnevo.movie.MovieController;
import com.jalnevo.movie.MovieEquirectangular;
import com.jalnevo.movie.mp4.MP4RangeReaderTest;
import com.jalnevo.opengl.SightPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.ServiceStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovieSphereViewActivityTest {

    private Context context;
    private Uri movieUri;
    /**
     * The create listener reads this each time a player is created, so a test that changes it
     * before building the activity changes the reported frame. 1920 by 960 is a 2:1 frame, the
     * shape the viewer accepts.
     */
    private int videoHeight = 960;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalFilesDir(null), "R0010001.MP4");
        MP4RangeReaderTest.writeMovie(file, true);
        movieUri = Uri.fromFile(file);
        // What a phone's player reports for a 12 s equirectangular movie.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, movieUri),
                new ShadowMediaPlayer.MediaInfo(12000, 0));
        // The listener runs for every MediaPlayer the shadow creates and writes the shadow's
        // private size fields, since the registered media info carries only the duration.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", videoHeight);
        });
    }

    /**
     * setup() runs create, start and resume, and the looper idle then runs work that the activity
     * and the shadow player posted to the main thread, all before the test inspects anything.
     */
    private MovieSphereViewActivity open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, movieUri, context, MovieSphereViewActivity.class);
        MovieSphereViewActivity activity = Robolectric.buildActivity(MovieSphereViewActivity.class, intent)
                .setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * The controller panel is a fragment placed in this container, and callers read its root view
     * to reach the buttons.
     */
    private static MovieController controller(MovieSphereViewActivity activity) {
        return (MovieController) activity.getFragmentManager()
                .findFragmentById(R.id.layout_movie_controller_area_container);
    }

    @Test
    public void opensALocalMovieAndPlaysPausesAndRepeats() {
        MovieSphereViewActivity activity = open();
        MovieEquirectangular movie = activity.getMovieEquirectangular();
        assertTrue(movie.isPrepared());
        assertTrue(movie.isPlaying());
        // The file's colr box says full range.
        assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "renderer"), "fullRange"));

        View panel = controller(activity).getView();
        // The 12000 ms from the registered media info is shown as minutes and seconds, 0:12.
        assertEquals("0:12", ((TextView) panel.findViewById(R.id.movie_duration)).getText().toString());
        panel.findViewById(R.id.movie_pause).performClick();
        assertTrue(movie.isPaused());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.movie_play).getVisibility());
        panel.findViewById(R.id.movie_play).performClick();
        assertTrue(movie.isPlaying());

        // Repeat is on by default; turning it off is remembered and the end stops the movie.
        assertTrue(movie.isLooping());
        panel.findViewById(R.id.movie_repeat).performClick();
        assertFalse(movie.isLooping());
        assertFalse(context.getSharedPreferences("RICOH_THETA", 0)
                .getBoolean("SHARED_PREFERENCE_KEY_MOVIE_REPEATING", true));
        // The player is private to the movie object. Its shadow fires the completion callback as
        // if playback reached the end, and the idle lets the panel update.
        android.media.MediaPlayer player = ReflectionHelpers.getField(movie, "player");
        shadowOf(player).invokeCompletionListener();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.movie_play).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.movie_pause).getVisibility());
    }

    @Test
    public void aPauseWithoutAStopPlaysOnAfterResume() {
        // An ActivityController is kept here instead of calling open(), so the lifecycle can be
        // stepped by hand.
        Intent intent = new Intent(Intent.ACTION_VIEW, movieUri, context, MovieSphereViewActivity.class);
        ActivityController<MovieSphereViewActivity> viewer = Robolectric.buildActivity(MovieSphereViewActivity.class, intent)
                .setup();
        // Pausing and resuming without a stop must leave the movie prepared and playing.
        viewer.pause().resume();
        shadowOf(getMainLooper()).idle();
        MovieEquirectangular movie = viewer.get().getMovieEquirectangular();
        assertTrue(movie.isPrepared());
        assertTrue(movie.isPlaying());
    }

    @Test
    public void movieLinksResolveToTheViewerAndAWebMoviePlaysFromItsUrl() throws IOException {
        ServiceStandIn.start();
        ServiceStandIn.reset();
        Uri web = Uri.parse(ServiceStandIn.storeMovie("glacier77",
                Files.readAllBytes(new File(movieUri.getPath()).toPath())));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, web), new ShadowMediaPlayer.MediaInfo(12000, 0));

        // Resolved through the manifest, as Android resolves a VIEW of a movie.
        for (Uri uri : new Uri[]{movieUri, Uri.parse("content://media/external/video/media/7"), web}) {
            // Only the data and type are set, so the package manager picks the activity from the
            // manifest's filters. The assertion message names the URI that failed.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            assertEquals(uri.toString(), MovieSphereViewActivity.class.getName(), info.activityInfo.name);
            // A reference comparison works because the loop walks the same array that holds web.
            // Only the web link is launched.
            if (uri == web) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                MovieSphereViewActivity activity = Robolectric.buildActivity(MovieSphereViewActivity.class, intent)
                        .setup().get();
                shadowOf(getMainLooper()).idle();
                assertEquals(web, activity.getMovieEquirectangular().getMovieFile());
                assertTrue(activity.getMovieEquirectangular().isPlaying());
                // The full-range read fetched the movie's colr box from the URL.
                assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "renderer"), "fullRange"));
            }
        }
    }

    @Test
    public void refusesAMovieThatIsNotEquirectangular() {
        // Set before building, so the create listener reports 1920 by 1080, which is not 2:1.
        videoHeight = 1080;
        // A finish() in onCreate skips the rest of the lifecycle.
        Intent intent = new Intent(Intent.ACTION_VIEW, movieUri, context, MovieSphereViewActivity.class);
        // Only create() is called, because the activity finishes inside onCreate.
        MovieSphereViewActivity activity = Robolectric.buildActivity(MovieSphereViewActivity.class, intent)
                .create().get();
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.select_panorama_photo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeViewDialogSwitchesTheSplitPatternAndHeadTracking() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The rotation vector sensor must be registered before the activity opens, so the activity
        // can find it and listen to it.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(sensor);
        MovieSphereViewActivity activity = open();
        View panel = controller(activity).getView();
        View reset = panel.findViewById(R.id.movie_reset_site);

        chooseView(activity, panel, 3);   // VR view, two panes
        assertFalse(reset.isEnabled());
        assertTrue(keepsScreenOn(activity));
        // The phone tilted 45 degrees up turns the sight.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{0.92388f, 0f, 0f, 0.38268f}).build());
        // The sight position is private. Its pitch is compared within a tenth of a degree.
        SightPosition sight = ReflectionHelpers.getField(activity, "mSitePos");
        assertEquals(45f, sight.getPitch(), 0.1f);

        chooseView(activity, panel, 1);   // two panes
        assertTrue(reset.isEnabled());
        assertFalse(keepsScreenOn(activity));
        // Leaving VR view must unregister the sensor listener, clear the keep-screen-on flag and
        // re-enable the reset button.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    /**
     * Opens the view dialog from the panel button and idles so it shows. It then picks the item by
     * index and idles again so the choice is applied.
     */
    private static void chooseView(MovieSphereViewActivity activity, View panel, int item) {
        panel.findViewById(R.id.movie_vr_view).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the window flags directly. The bit being set means the screen is kept on.
     */
    private static boolean keepsScreenOn(MovieSphereViewActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
