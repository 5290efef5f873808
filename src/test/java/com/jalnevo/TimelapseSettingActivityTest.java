/*
 * Checks that TimelapseSettingActivity writes each setting into ThetaBaseActivity's shared
 * preferences. Both fields are built anew for each test, so each test gets a freshly set-up
 * activity. picker opens a setting row's dialog and returns one of its NumberPickers. ok confirms
 * the latest dialog and returns the row's status text, and stored reads an int back, with -1
 * meaning absent. Values are changed on the pickers before ok, because only the positive button
 * stores them.
 */
package com.jalnevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The time-lapse settings land under the keys the capture screen reads. */
@RunWith(RobolectricTestRunner.class)
public class TimelapseSettingActivityTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    private final TimelapseSettingActivity activity =
            Robolectric.buildActivity(TimelapseSettingActivity.class).setup().get();

    private NumberPicker picker(int rowId, int pickerId) {
        // Clicking the row opens its dialog; the looper is idled so the dialog exists before
        // getLatestAlertDialog reads it.
        activity.findViewById(rowId).performClick();
        shadowOf(getMainLooper()).idle();
        return (NumberPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(pickerId);
    }

    private String ok(int statusId) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return ((TextView) activity.findViewById(statusId)).getText().toString();
    }

    private int stored(String key) {
        // -1 as the default tells a missing key apart from a stored 0.
        return preferences.getInt(key, -1);
    }

    @Test
    public void switchStoresTheCaptureMode() {
        Switch timelapse = (Switch) activity.findViewById(R.id.setting_row_timelapse_switch);
        timelapse.setChecked(true);
        // Checked stores capture mode 3 and unchecked stores 1, so both directions are tested.
        assertEquals(3, stored(ThetaBaseActivity.SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE));
        timelapse.setChecked(false);
        assertEquals(1, stored(ThetaBaseActivity.SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE));
    }

    @Test
    public void intervalIsStoredInMillisecondsFrom5SecondsTo10Minutes() {
        NumberPicker seconds = picker(R.id.setting_row_timelapse_interval, R.id.timelapse_interval_seconds_picker);
        // A fresh dialog starts at 5 seconds, which is also the seconds picker's minimum.
        assertEquals(5, seconds.getValue());
        assertEquals(5, seconds.getMinValue());
        NumberPicker minutes = (NumberPicker) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.timelapse_interval_minutes_picker);
        minutes.setValue(2);
        seconds.setValue(30);
        assertEquals(activity.getString(R.string.timelapse_interval_minutes_seconds, 2, 30),
                ok(R.id.timelapse_interval_status));
        // The interval is kept in milliseconds: 2 min 30 s = 150 s = 150000.
        assertEquals(150000, stored(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL));

        // Storing 600000 (10 minutes) and reopening makes the dialog read it back; the seconds
        // picker's maximum then drops to 0, so 10:00 is the upper bound.
        preferences.edit().putInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, 600000).commit();
        seconds = picker(R.id.setting_row_timelapse_interval, R.id.timelapse_interval_seconds_picker);
        assertEquals(0, seconds.getMaxValue());
    }

    @Test
    public void numberIsStoredWithNoLimitAsZero() {
        picker(R.id.setting_row_timelapse_number, R.id.timelapse_number_picker).setValue(20);
        assertEquals("20" + activity.getString(R.string.timelapse_number_unit), ok(R.id.timelapse_number_status));
        assertEquals(20, stored(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER));

        NumberPicker number = picker(R.id.setting_row_timelapse_number, R.id.timelapse_number_picker);
        // Reopening shows the stored 20, so the dialog reads the preference.
        assertEquals(20, number.getValue());
        number.setValue(1);
        // Picker value 1 means no limit: the status shows not_slected and 0 is stored.
        assertEquals(activity.getString(R.string.not_slected), ok(R.id.timelapse_number_status));
        assertEquals(0, stored(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER));
    }
}
