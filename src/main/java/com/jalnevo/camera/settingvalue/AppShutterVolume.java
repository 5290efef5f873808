package com.jalnevo.camera.settingvalue;

import android.content.Context;

import com.jalnevo.R;

/**
 * The camera's shutter volume levels (its AudioVolume property, 0 to 100), in the order of the
 * settings dialog's list.
 */
public enum AppShutterVolume {
    OFF(0, R.string.text_shutter_volume_off),
    LOW(33, R.string.text_shutter_volume_low),
    MIDDLE(66, R.string.text_shutter_volume_middle),
    HIGH(100, R.string.text_shutter_volume_high);

    private final int shutterVolume;
    private final int labelId;

    AppShutterVolume(int shutterVolume, int labelId) {
        this.shutterVolume = shutterVolume;
        this.labelId = labelId;
    }

    /**
     * @return the value sent to the camera for this level
     */
    public int getShutterVolume() {
        return shutterVolume;
    }

    /**
     * @return the localised label of this level
     */
    public String toString(Context context) {
        return context.getString(labelId);
    }

    /**
     * Maps any camera value to a level: the lowest level whose value is not below it. 0 or less
     * is OFF (also the value before the first read), 1 to 33 LOW, 34 to 66 MIDDLE, above HIGH.
     *
     * @param value the camera's volume
     * @return the level, never null
     */
    public static AppShutterVolume getFromValue(int value) {
        for (AppShutterVolume volume : values()) {
            if (value <= volume.shutterVolume) {
                return volume;
            }
        }
        return HIGH;
    }
}
