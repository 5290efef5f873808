/*
 * Checks FirmVersion's version rules. Versions are compared block by block as numbers, so "1.21"
 * equals "01.21" and "02.00" passes the capture-settings check that "01.20" fails. The model
 * matters: "01.00" on "RICOH THETA m15" may change the Wi-Fi password, while "01.4" on "M" may
 * not. Versions without exactly two numeric blocks throw ThetaApplicationException.
 */
package com.jalnevo.entity;

import com.jalnevo.ThetaApplicationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The firmware rules (SettingRowsTest has the camera Wi-Fi password row that follows them). */
@RunWith(RobolectricTestRunner.class)
public class FirmVersionTest {

    @Test
    public void versionsCompareBlockByBlockAsNumbers() throws Exception {
        assertFalse(new FirmVersion("M", "01.20").canSetCaptureSettings());
        assertTrue(new FirmVersion("M", "1.21").canSetCaptureSettings());
        assertTrue(new FirmVersion("M", "02.00").canSetCaptureSettings());
        assertFalse(new FirmVersion("M", "01.4").canChangeWifiPassword());
        assertTrue(new FirmVersion("RICOH THETA m15", "01.00").canChangeWifiPassword());
        // No dot, a third block and a non-digit are each refused, not compared.
        for (String version : new String[]{"0121", "01.21.1", "01.2a"}) {
            try {
                new FirmVersion("M", version).canSetCaptureSettings();
                fail(version);
            } catch (ThetaApplicationException e) {
                // refused
            }
        }
    }
}
