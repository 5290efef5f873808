/*
 * Checks AppShutterVolume.getFromValue's mapping from camera values to levels: 0 and below are
 * OFF, 1 to 33 are LOW, 34 is MIDDLE, and 67 up to 250 are HIGH. It also checks that each level's
 * own getShutterVolume value maps back to that level.
 */
package com.jalnevo.camera.settingvalue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppShutterVolumeTest {

    @Test
    public void mapsEveryCameraValueToALevel() {
        // 0 is also the value before the first read.
        assertEquals(AppShutterVolume.OFF, AppShutterVolume.getFromValue(0));
        assertEquals(AppShutterVolume.OFF, AppShutterVolume.getFromValue(-5));
        assertEquals(AppShutterVolume.LOW, AppShutterVolume.getFromValue(1));
        assertEquals(AppShutterVolume.LOW, AppShutterVolume.getFromValue(33));
        assertEquals(AppShutterVolume.MIDDLE, AppShutterVolume.getFromValue(34));
        assertEquals(AppShutterVolume.HIGH, AppShutterVolume.getFromValue(67));
        assertEquals(AppShutterVolume.HIGH, AppShutterVolume.getFromValue(250));
    }

    @Test
    public void valueSentForALevelReadsBackAsThatLevel() {
        for (AppShutterVolume level : AppShutterVolume.values()) {
            // A level whose sent value fell into a neighbouring range would show the wrong level
            // after reading it back.
            assertEquals(level, AppShutterVolume.getFromValue(level.getShutterVolume()));
        }
    }
}
