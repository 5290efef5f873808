package com.jalnevo.entity;

import android.app.Application;
import android.view.View;

import com.jalnevo.CameraTestSupport;
import com.jalnevo.ChangeWifiPasswordActivity;
import com.jalnevo.R;
import com.jalnevo.SettingTopActivity;
import com.jalnevo.ThetaApplicationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

import static com.jalnevo.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the firmware rules, and the camera Wi-Fi password row that follows them. */
@RunWith(RobolectricTestRunner.class)
public class FirmVersionTest {

    @Test
    public void versionsCompareBlockByBlockAsNumbers() throws Exception {
        assertFalse(new FirmVersion("M", "01.20").canSetCaptureSettings());
        assertTrue(new FirmVersion("M", "1.21").canSetCaptureSettings());
        assertTrue(new FirmVersion("M", "02.00").canSetCaptureSettings());
        assertFalse(new FirmVersion("M", "01.4").canChangeWifiPassword());
        assertTrue(new FirmVersion("RICOH THETA m15", "01.00").canChangeWifiPassword());
        for (String version : new String[]{"0121", "01.21.1", "01.2a"}) {
            try {
                new FirmVersion("M", version).canSetCaptureSettings();
                fail(version);
            } catch (ThetaApplicationException e) {
                // refused
            }
        }
    }

    @Test
    public void wifiPasswordRowNeedsFirmware0131() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraTestSupport.connectToCamera(app);
        try {
            CameraStandIn.setDeviceVersion("01.30");
            SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
            View row = settings.findViewById(R.id.setting_row_change_wifi_password);
            assertTrue(waitUntil(() -> row.getVisibility() == View.VISIBLE));
            row.performClick();
            assertTrue(waitUntil(() -> app.getString(R.string.text_need_to_firmupdate_to_change_wifi_password)
                    .equals(ShadowToast.getTextOfLatestToast())));
            assertNull(shadowOf(settings).peekNextStartedActivity());

            CameraStandIn.setDeviceVersion("01.31");
            row.performClick();
            assertTrue(waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null));
            assertEquals(ChangeWifiPasswordActivity.class.getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        } finally {
            CameraTestSupport.disconnect(app);
        }
    }
}
