package com.jalnevo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ptpip.connector.PtpipConnector;
import com.jalnevo.util.GoogleAnalyticsTracking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.CameraStandIn;

import static com.jalnevo.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The capture screens against the stand-in camera: the camera tab's choice of screen, a single
 * shot, a time-lapse with the stored settings, a movie, Device Busy and the location fix.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private Application app;

    /**
     * The app's preference file, used to store time-lapse and GPS settings before the capture
     * screen uses them.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CameraTestSupport.connectToCamera(app);
        preferences = app.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        CameraTestSupport.disconnect(app);
    }

    @Test
    public void cameraTabOpensCaptureScreenForMode() throws Exception {
        // Mode 1 sends the tab to CameraActivity, and mode 0 sends it to RecordActivity.
        assertEquals(CameraActivity.class.getName(), openedByCameraTab(1).getComponent().getClassName());
        assertEquals(RecordActivity.class.getName(), openedByCameraTab(0).getComponent().getClassName());
    }

    @Test
    public void shotAddsPhotoToCamera() throws Exception {
        CameraActivity camera = camera((short) 0);
        camera.findViewById(R.id.camera_shutter_button).performClick();

        assertTrue(waitUntil(() -> app.getString(R.string.camera_photo_taken).equals(ShadowToast.getTextOfLatestToast())));
        // The three objects left by the reset, plus the new photo.
        assertEquals(4, CameraStandIn.getObjectNames().size());
        // The shot must also send the take-photo event to analytics.
        assertTrue(sentActions().contains(GoogleAnalyticsTracking.ACTION_TAKE_PHOTO));
    }

    @Test
    public void timelapseRunsWithStoredSettingsAndStops() throws Exception {
        // Stores mode 3, interval 7000 and count 20; the checks below show each value reaches the
        // camera unchanged, read back as longs.
        preferences.edit().putInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 3)
                .putInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, 7000)
                .putInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, 20).commit();
        CameraActivity camera = camera((short) 0);
        camera.findViewById(R.id.camera_shutter_button).performClick();

        // The shutter shows the stop label once the time-lapse has begun on the camera.
        assertTrue(waitUntil(() -> app.getString(R.string.camera_timelapse_stop).equals(shutterText(camera))));
        assertTrue(CameraStandIn.isCapturing());
        assertEquals(3L, CameraStandIn.getProperty(PtpipInitiator.PROPERTY_STILL_CAPTURE_MODE));
        assertEquals(7000L, CameraStandIn.getProperty(PtpipInitiator.PROPERTY_TIMELAPSE_INTERVAL));
        assertEquals(20L, CameraStandIn.getProperty(PtpipInitiator.PROPERTY_TIMELAPSE_NUMBER));

        // Reopened while it runs (status 1), the screen shows it running and the shutter stops it.
        CameraActivity reopened = camera((short) 1);
        assertEquals(app.getString(R.string.camera_timelapse_stop), shutterText(reopened));
        reopened.findViewById(R.id.camera_shutter_button).performClick();

        // Stopping switches the shutter back to the start label, and the camera is no longer
        // capturing.
        assertTrue(waitUntil(() -> app.getString(R.string.camera_timelapse_start).equals(shutterText(reopened))));
        assertFalse(CameraStandIn.isCapturing());
        // After the stop, the camera holds four objects, one more than after the reset.
        assertEquals(4, CameraStandIn.getObjectNames().size());
    }

    @Test
    public void recordButtonStartsAndStopsMovie() throws Exception {
        // The camera is put in mode 0 before RecordActivity opens.
        CameraStandIn.setProperty(PtpipInitiator.PROPERTY_STILL_CAPTURE_MODE, 0);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        TextView status = (TextView) record.findViewById(R.id.record_status);
        // The same button starts the movie here and stops it on the second click below.
        record.findViewById(R.id.record_button).performClick();

        assertTrue(waitUntil(() -> app.getString(R.string.record_status_recording).equals(status.getText().toString())));
        assertTrue(CameraStandIn.isCapturing());

        record.findViewById(R.id.record_button).performClick();
        assertTrue(waitUntil(() -> app.getString(R.string.record_status_idle).equals(status.getText().toString())));
        assertFalse(CameraStandIn.isCapturing());
        // Index 3 is the fourth object, the one added after the reset's three, and it must be the
        // movie.
        assertTrue(CameraStandIn.getObjectNames().get(3).endsWith(".MP4"));
        assertTrue(sentActions().contains(GoogleAnalyticsTracking.ACTION_FINISH_RECORDING));
    }

    @Test
    public void busyCameraShowsBusyToast() throws Exception {
        CameraActivity camera = camera((short) 0);
        // Busy is set after the screen has opened, so only the shutter's request meets it.
        CameraStandIn.setBusy(true);
        camera.findViewById(R.id.camera_shutter_button).performClick();

        assertTrue(waitUntil(() -> app.getString(R.string.text_common_fail_by_device_busy)
                .equals(ShadowToast.getTextOfLatestToast())));
        // The count stays at the reset's three, so the busy camera made no photo.
        assertEquals(3, CameraStandIn.getObjectNames().size());
    }

    @Test
    public void locationFixReachesCameraOnlyWhileSettingIsOn() throws Exception {
        // Grants the permission and enables GPS so that the simulated fix below can be delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CameraActivity camera = camera((short) 0);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.67119);
        location.setLongitude(139.764362);
        location.setAltitude(12.5);
        location.setTime(System.currentTimeMillis());
        // Idling the main looper delivers the fix before the first shot.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        // The first shot brings the object count to 4. The GPS property must then hold latitude
        // and longitude to six places (35.67119 as 35.671190), altitude to two places (12.50m),
        // '@' and a time, and end with the WGS84 datum.
        shoot(camera, 4);
        String gps = (String) CameraStandIn.getProperty(PtpipInitiator.PROPERTY_GPS_INFO);
        assertTrue(gps, gps.startsWith("35.671190,139.764362,12.50m@") && gps.endsWith(",WGS84"));

        // With GPS off in the preferences and the property cleared first, the second shot (object
        // 5) must leave the property empty.
        preferences.edit().putBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_GPS, false).commit();
        CameraStandIn.setProperty(PtpipInitiator.PROPERTY_GPS_INFO, "");
        shoot(camera, 5);
        assertEquals("", CameraStandIn.getProperty(PtpipInitiator.PROPERTY_GPS_INFO));
    }

    /**
     * @return The intent the camera tab of the album starts while the camera is in that mode
     */
    private Intent openedByCameraTab(int mode) throws Exception {
        // The mode is set before the album is built, so the tab acts on it.
        CameraStandIn.setProperty(PtpipInitiator.PROPERTY_STILL_CAPTURE_MODE, mode);
        Activity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // Waits for the connector so that the tap happens while the camera is connected.
        assertTrue(waitUntil(PtpipConnector::isConnected));
        album.findViewById(R.id.imageView_camera).performClick();
        return CameraTestSupport.next(album);
    }

    /**
     * Status 0 opens the screen idle; status 1, as the time-lapse test shows, opens it with a
     * time-lapse running and a stop label on the shutter.
     */
    private CameraActivity camera(short captureStatus) {
        Intent intent = new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_NAME_CAN_SET_CAPTURE_SETTINGS, true)
                .putExtra(ThetaBaseActivity.EXTRA_NAME_CAPTURE_STATUS, captureStatus);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    private void shoot(CameraActivity camera, int objects) throws Exception {
        camera.findViewById(R.id.camera_shutter_button).performClick();
        // Waits both for the expected object count and for the activity's untouchable flag to
        // clear, so the next step starts after both hold.
        assertTrue(waitUntil(() -> CameraStandIn.getObjectNames().size() == objects && !camera.untouchable));
    }

    private static String shutterText(CameraActivity camera) {
        return ((TextView) camera.findViewById(R.id.camera_shutter_button)).getText().toString();
    }

    private java.util.List<String> sentActions() {
        java.util.List<String> actions = new java.util.ArrayList<String>();
        // Collects the &ea field, the event action, of each hit the tracker has recorded, in
        // order.
        for (Map<String, String> hit : EasyTracker.getInstance(app).getSent()) {
            actions.add(hit.get("&ea"));
        }
        return actions;
    }
}
