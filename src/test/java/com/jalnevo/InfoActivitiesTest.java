package com.jalnevo;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.license.License;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

import static com.jalnevo.CameraTestSupport.rowStatus;
import static com.jalnevo.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera info, app info with its licences, and the camera's Wi-Fi password.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivitiesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CameraTestSupport.connectToCamera(app);
    }

    @After
    public void tearDown() {
        CameraTestSupport.disconnect(app);
    }

    @Test
    public void cameraInfoShowsTheCameraValues() throws Exception {
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();

        // Only the serial row is waited on; the model and firmware rows are read without waiting
        // once it is filled.
        assertTrue(waitUntil(() -> !rowStatus(activity, R.id.device_info_row_serial_number).isEmpty()));
        assertEquals(CameraStandIn.MODEL, rowStatus(activity, R.id.device_info_row_model));
        assertEquals(CameraStandIn.DEVICE_VERSION, rowStatus(activity, R.id.device_info_row_firmware_version));
        assertEquals(CameraStandIn.SERIAL_NUMBER, rowStatus(activity, R.id.device_info_row_serial_number));
    }

    @Test
    public void licenceTitleOpensItsText() throws Exception {
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        // The version row is read without waiting, so the version is in place as soon as setup
        // returns.
        assertEquals(ThetaApplication.getInstance().getVersionName(), rowStatus(activity, R.id.app_info_row_version));

        ListView list = activity.findViewById(R.id.app_info_license_list);
        // The licence list follows the enum's order, so the JSONIC ordinal is the position of its
        // row.
        int position = License.JSONIC.ordinal();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling the main looper lets the click show its dialog before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_jsonic), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("JSONIC"));
    }

    @Test
    public void newPasswordReachesTheCamera() throws Exception {
        ChangeWifiPasswordActivity activity = Robolectric.buildActivity(ChangeWifiPasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.change_wifi_password_text)).setText("new-secret-42");
        activity.findViewById(R.id.change_wifi_password_button).performClick();

        // The password is written asynchronously, so it is polled; the activity then finishes and
        // its last toast confirms the change.
        assertTrue(waitUntil(() -> "new-secret-42".equals(CameraStandIn.getProperty(PtpipInitiator.PROPERTY_WIFI_PASSWORD))));
        assertTrue(waitUntil(activity::isFinishing));
        assertEquals(app.getString(R.string.info_wifi_password_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooShortPasswordIsRefused() throws Exception {
        ChangeWifiPasswordActivity activity = Robolectric.buildActivity(ChangeWifiPasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.change_wifi_password_text)).setText("kiwi7");
        activity.findViewById(R.id.change_wifi_password_button).performClick();

        // 'kiwi7' has five characters; the length toast is checked right after the click without
        // waiting, so the refusal must be shown during the click itself.
        assertEquals(app.getString(R.string.info_wifi_password_length), ShadowToast.getTextOfLatestToast());
        // The camera's password is still the serial number set by the reset.
        assertEquals(CameraStandIn.SERIAL_NUMBER, CameraStandIn.getProperty(PtpipInitiator.PROPERTY_WIFI_PASSWORD));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void busyCameraKeepsThePasswordAndShowsBusy() throws Exception {
        // Busy is set before the screen opens, so the password write meets a busy camera.
        CameraStandIn.setBusy(true);
        ChangeWifiPasswordActivity activity = Robolectric.buildActivity(ChangeWifiPasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.change_wifi_password_text)).setText("new-secret-42");
        activity.findViewById(R.id.change_wifi_password_button).performClick();

        assertTrue(waitUntil(() -> app.getString(R.string.text_common_fail_by_device_busy)
                .equals(ShadowToast.getTextOfLatestToast())));
        // The password stays the serial number, so the busy camera took no new value.
        assertEquals(CameraStandIn.SERIAL_NUMBER, CameraStandIn.getProperty(PtpipInitiator.PROPERTY_WIFI_PASSWORD));
    }
}
