/*
 * Drives the album screens under Robolectric against the camera that CameraStandIn serves. The
 * tests cover importing the newest camera file by copy or by move, a dropped connection during the
 * download, the album list without a Wi-Fi network, the app album's order and viewer launch, and
 * gallery picks. Rows are found through each list's adapter and tapped by clicking a freshly built
 * row view. tearDown disconnects from the camera after every test.
 */
package com.jalnevo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevo.service.LittlePlanet;
import com.jalnevo.sphere.ScreenMode;
import com.jalnevo.util.ImageUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import standin.CameraStandIn;

import static com.jalnevo.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album screens: importing from the camera, the app's album and the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    /**
     * The newest of the camera's three files. The camera album lists it first, as openCameraAlbum
     * checks.
     */
    private static final String NEWEST = "R0010003.JPG";

    private Application app;
    private File folder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Imported files land in this folder, and the app album lists from it, so the tests assert
        // on its contents.
        folder = ImageUtility.getPhotoDirectory(app);
    }

    @After
    public void tearDown() {
        CameraTestSupport.disconnect(app);
    }

    @Test
    public void importByCopyKeepsFileOnCamera() throws Exception {
        CameraAlbumActivity album = openCameraAlbum();
        tapRow(album, R.id.camera_album_list, 0);

        File imported = new File(folder, NEWEST);
        // With the delete setting left unset, the import is done once the completion toast names
        // the file. The copy must match the camera's bytes, and the file must still be on the
        // camera.
        assertTrue(waitUntil(() -> app.getString(R.string.text_import_completed, NEWEST)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertArrayEquals(CameraStandIn.getObjectData(NEWEST), Files.readAllBytes(imported.toPath()));
        assertTrue(CameraStandIn.getObjectNames().contains(NEWEST));
        // A finished import also starts the LittlePlanet service.
        assertEquals(LittlePlanet.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void importByMoveDeletesFileOnCamera() throws Exception {
        // Turns on delete-after-import with commit, so the setting is stored before the activity
        // reads it.
        app.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, true).commit();
        CameraAlbumActivity album = openCameraAlbum();
        // The bytes are taken before the tap, because the move removes the file from the camera.
        byte[] data = CameraStandIn.getObjectData(NEWEST);
        tapRow(album, R.id.camera_album_list, 0);

        // The list falls from three rows to two once the moved file is gone from the camera.
        assertTrue(waitUntil(() -> rows(album, R.id.camera_album_list).getCount() == 2));
        assertFalse(CameraStandIn.getObjectNames().contains(NEWEST));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, NEWEST).toPath()));
    }

    @Test
    public void cameraDroppingMidImportShowsFailureToast() throws Exception {
        CameraAlbumActivity album = openCameraAlbum();
        // Makes the next object download fail partway, so the import meets a dropped connection.
        CameraStandIn.dropDuringNextGetObject();
        tapRow(album, R.id.camera_album_list, 0);

        assertTrue(waitUntil(() -> app.getString(R.string.text_failed_to_connect)
                .equals(ShadowToast.getTextOfLatestToast())));
        // No partial file may be left in the photo folder, and the camera keeps its file.
        assertEquals(0, folder.list().length);
        assertTrue(CameraStandIn.getObjectNames().contains(NEWEST));
    }

    @Test
    public void albumListsItsRowsWithWifiOnButNoWifiNetwork() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // Wi-Fi is enabled but no network is connected, and the album screen must still list its
        // two rows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // Waits for the adapter to be set before counting.
        assertTrue(waitUntil(() -> rows(album, R.id.album_list) != null));
        assertEquals(2, rows(album, R.id.album_list).getCount());
    }

    @Test
    public void appAlbumListsImportedPhotosNewestFirstAndOpensViewer() throws Exception {
        // Modification times set the order, so the JPG (2000) comes before the MP4 (1000).
        File older = write("R0010001.MP4", 1000);
        File photo = write(NEWEST, 2000);
        // This file is the newest by time (3000), yet the list has only two rows, so the album
        // leaves this _planet file out.
        write("R0010003_planet.jpg", 3000);

        AppAlbumActivity album = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        ListAdapter rows = rows(album, R.id.app_album_list);
        assertEquals(2, rows.getCount());
        assertEquals(NEWEST, text(album, R.id.app_album_list, 0));
        assertEquals(older.getName(), text(album, R.id.app_album_list, 1));

        tapRow(album, R.id.app_album_list, 0);
        Intent viewer = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(SphereViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), viewer.getData());
        // A photo row opens SphereViewActivity with the file's Uri and the AppSphere mode extra.
        assertEquals(ScreenMode.AppSphere, viewer.getSerializableExtra(ThetaBaseActivity.EXTRA_NAME_OPEN_FROM_ALBUM));

        // The MP4 row opens the movie viewer instead.
        tapRow(album, R.id.app_album_list, 1);
        viewer = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(MovieSphereViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(older), viewer.getData());
    }

    @Test
    public void galleryPickedMovieReachesMovieViewerAndCancelReturns() {
        SelectGalleryContentActivity gallery = openGallery("video/mp4");
        // The screen first starts a GET_CONTENT picker for the MIME type it was given.
        ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("video/mp4", picker.intent.getType());

        Uri movie = Uri.parse("content://media/external/video/media/7");
        // An OK result carrying a video Uri makes the screen hand that Uri to the movie viewer.
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(movie));
        Intent viewer = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MovieSphereViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(movie, viewer.getData());

        SelectGalleryContentActivity cancelled = openGallery("image/jpeg");
        // A cancelled pick with no data makes the screen finish.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    /**
     * Connects, opens the camera album and waits until all three camera files are listed, with
     * NEWEST first. The import tests start from this state.
     */
    private CameraAlbumActivity openCameraAlbum() throws Exception {
        CameraTestSupport.connectToCamera(app);
        CameraAlbumActivity album = Robolectric.buildActivity(CameraAlbumActivity.class).setup().get();
        assertTrue(waitUntil(() -> rows(album, R.id.camera_album_list) != null
                && rows(album, R.id.camera_album_list).getCount() == 3));
        assertEquals(NEWEST, text(album, R.id.camera_album_list, 0));
        return album;
    }

    private SelectGalleryContentActivity openGallery(String mimeType) {
        // startView needs a launching activity. A plain Activity records the started intent, which
        // then builds the gallery screen.
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        SelectGalleryContentActivity.startView(album, mimeType);
        return Robolectric.buildActivity(SelectGalleryContentActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
    }

    /**
     * The file's content is its own name, and its modification time sets its place in the app
     * album.
     */
    private File write(String name, long modified) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Returns null until the activity has set the list's adapter, and the waits rely on that.
     */
    private static ListAdapter rows(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter();
    }

    /**
     * Builds a fresh row view with a null convertView instead of reading the laid-out list, so no
     * layout pass is needed.
     */
    private static String text(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.album_list_text))
                .getText().toString();
    }

    /**
     * The adapter sets the row's click listener on each view it returns, so clicking a fresh view
     * runs that row's action.
     */
    private static void tapRow(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.getAdapter().getView(position, null, list).performClick();
    }
}
