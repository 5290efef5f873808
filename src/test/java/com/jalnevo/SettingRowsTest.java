package com.jalnevo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalnevo.api.entity.AccessToken;
import com.jalnevo.lib.ptpip.connector.PtpipConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import standin.CameraStandIn;

import static com.jalnevo.CameraTestSupport.choose;
import static com.jalnevo.CameraTestSupport.next;
import static com.jalnevo.CameraTestSupport.rowStatus;
import static com.jalnevo.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings rows other than the camera's sleep and volume and the share logins.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRowsTest {

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the same preference file the activity writes to, so the stored toggles can be
        // read back directly.
        preferences = app.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // The camera connection is closed after every test, so a test that connected does not
        // leave the next one online.
        CameraTestSupport.disconnect(app);
    }

    @Test
    public void offlineRowsShowNoCameraAndOpenNewsAppInfoManualAndPrivacy() throws Exception {
        SettingTopActivity settings = open();
        assertEquals(app.getString(R.string.text_wifi_status_disconnected), rowStatus(settings, R.id.setting_row_wifi));
        assertEquals(app.getString(R.string.text_connection_status_offline), rowStatus(settings, R.id.setting_row_connection_status));
        // Offline, the rows for changing the camera's Wi-Fi password and for its firmware version
        // are hidden.
        for (int row : new int[] {R.id.setting_row_change_wifi_password, R.id.setting_row_camera_version}) {
            assertEquals(View.GONE, settings.findViewById(row).getVisibility());
        }

        assertEquals(NewsActivity.class.getName(), tap(settings, R.id.setting_row_news).getComponent().getClassName());
        assertEquals(AppInfoActivity.class.getName(), tap(settings, R.id.setting_row_app_version).getComponent().getClassName());
        Intent manual = tap(settings, R.id.setting_row_manual);
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        // The manual link carries android/app tracking query parameters, while the privacy link is
        // a plain URL.
        assertEquals("https://www.test.example/manual/?utm_source=android&utm_medium=app", manual.getDataString());
        assertEquals("https://www.test.example/privacy/", tap(settings, R.id.setting_row_privacy_policy).getDataString());
    }

    @Test
    public void connectedCameraRowsShowWifiAndOpenCameraScreens() throws Exception {
        CameraTestSupport.connectToCamera(app);
        SettingTopActivity settings = open();
        // The connection status is polled because the screen learns that it is online only after
        // the camera connection comes up.
        assertTrue(waitUntil(() -> app.getString(R.string.text_connection_status_online)
                .equals(rowStatus(settings, R.id.setting_row_connection_status))));
        assertEquals(CameraTestSupport.CAMERA_SSID, rowStatus(settings, R.id.setting_row_wifi));

        assertEquals(DeviceInfoActivity.class.getName(), tap(settings, R.id.setting_row_camera_version).getComponent().getClassName());
        assertEquals(ChangeWifiPasswordActivity.class.getName(),
                tap(settings, R.id.setting_row_change_wifi_password).getComponent().getClassName());
        // With firmware version 01.30 reported, the password row shows a firmware-update toast and
        // starts no screen, which the null peek confirms.
        CameraStandIn.setDeviceVersion("01.30");
        settings.findViewById(R.id.setting_row_change_wifi_password).performClick();
        assertTrue(waitUntil(() -> app.getString(R.string.text_need_to_firmupdate_to_change_wifi_password)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(settings).peekNextStartedActivity());

        // Location off while connected: the camera connection is closed and opened again.
        Field commandSocket = PtpipConnector.class.getDeclaredField("commandSocket");
        commandSocket.setAccessible(true);
        Object before = commandSocket.get(null);
        settings.findViewById(R.id.setting_row_gps).performClick();
        assertFalse(preferences.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_GPS, true));
        assertTrue(waitUntil(() -> PtpipConnector.isConnected() && commandSocket.get(null) != before));
    }

    @Test
    public void loginRowOpensLoginWhenLoggedOutAndLogsOutWhenLoggedIn() throws Exception {
        SettingTopActivity settings = open();
        assertEquals(app.getString(R.string.title_login), title(settings, R.id.setting_row_login_logout));
        Intent login = tap(settings, R.id.setting_row_login_logout);
        assertEquals(LoginStartActivity.class.getName(), login.getComponent().getClassName());
        // The login screen gets this row's path as its redirect, so login returns to settings.
        assertEquals("jalnevo://" + SettingTopActivity.ACTIVITY_PATH, login.getStringExtra("redirectPath"));

        AccessToken token = new AccessToken();
        token.setAccessKeyId("key");
        token.setSecretAccessKey("secret");
        // The token expires one hour ahead (3,600,000 ms), so it counts as valid while the test
        // runs.
        token.setExpiresDate(System.currentTimeMillis() + 3600000L);
        token.setUser(Collections.singletonMap("name", "Alice"));
        settings.saveAccessToken(token);
        // A new screen is opened because the existing one does not re-read the saved token.
        SettingTopActivity loggedIn = open();
        assertEquals(app.getString(R.string.title_logout), title(loggedIn, R.id.setting_row_login_logout));
        assertEquals("Alice", rowStatus(loggedIn, R.id.setting_row_login_logout));

        loggedIn.findViewById(R.id.setting_row_login_logout).performClick();
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loggedIn.isLoggedIn());
        assertEquals(app.getString(R.string.title_login), title(loggedIn, R.id.setting_row_login_logout));
        // After logout, the status text of the login row is empty again, not the old user name.
        assertEquals("", rowStatus(loggedIn, R.id.setting_row_login_logout));

        // Confirmed after the screen was turned: the new screen shows the logout.
        settings.saveAccessToken(token);
        // confirmed holds the dialog left from the earlier logout, so the wait below can tell when
        // a new dialog has been shown.
        ActivityController<SettingTopActivity> screen = Robolectric.buildActivity(SettingTopActivity.class).setup();
        AlertDialog confirmed = ShadowAlertDialog.getLatestAlertDialog();
        screen.get().findViewById(R.id.setting_row_login_logout).performClick();
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirmed));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Recreating the activity stands in for turning the screen. The dialog must be shown again
        // on the new screen, and confirming it there must log out that new screen.
        SettingTopActivity turned = screen.recreate().get();
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shown));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.title_login), title(turned, R.id.setting_row_login_logout));
    }

    @Test
    public void transferAndLocationRowsToggleTheirStoredSettings() throws Exception {
        SettingTopActivity settings = open();
        assertEquals(app.getString(R.string.text_copy), rowStatus(settings, R.id.setting_row_transfer_way));
        // Choice index 1 is move: it stores delete-camera-photo as true, and index 0 sets it back
        // to copy.
        choose(settings, R.id.setting_row_transfer_way, 1);
        assertTrue(preferences.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, false));
        assertEquals(app.getString(R.string.text_move), rowStatus(settings, R.id.setting_row_transfer_way));
        choose(settings, R.id.setting_row_transfer_way, 0);
        assertFalse(preferences.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, true));
        assertEquals(app.getString(R.string.text_copy), rowStatus(settings, R.id.setting_row_transfer_way));

        View gps = settings.findViewById(R.id.setting_row_gps);
        // GPS starts on, and a click turns it off at once with no prompt.
        CheckBox box = gps.findViewById(R.id.setting_list_switch);
        assertTrue(box.isChecked());
        gps.performClick();
        assertFalse(preferences.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_GPS, true));
        assertFalse(box.isChecked());

        // Turning it on asks for the location permission first; the grant turns it on.
        gps.performClick();
        // Turning GPS back on first asks for fine location, and the stored flag stays false until
        // the grant arrives.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(preferences.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_GPS, true));
        // The grant is delivered by hand with the activity's own request code. Only then are the
        // preference and the switch turned on.
        settings.onRequestPermissionsResult(ThetaBaseActivity.PERMISSION_REQUEST_FINE_LOCATION, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(preferences.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_GPS, false));
        assertTrue(box.isChecked());
    }

    private static SettingTopActivity open() {
        return Robolectric.buildActivity(SettingTopActivity.class).setup().get();
    }

    private static Intent tap(Activity settings, int rowId) throws Exception {
        settings.findViewById(rowId).performClick();
        // next returns the intent the click started; what it does when nothing was started is up
        // to CameraTestSupport.
        return next(settings);
    }

    private static String title(Activity settings, int rowId) {
        // The title comes from the row's text view, while rowStatus reads the row's status text.
        return ((TextView) settings.findViewById(rowId).findViewById(R.id.setting_list_text)).getText().toString();
    }
}
