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
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the time-lapse settings land under the keys the capture screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelapseSettingActivityTest {

    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

    private static TimelapseSettingActivity open() {
        return Robolectric.buildActivity(TimelapseSettingActivity.class).setup().get();
    }

    private static AlertDialog openDialog(TimelapseSettingActivity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(TimelapseSettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void switchStoresTheCaptureMode() {
        Switch timelapse = (Switch) open().findViewById(R.id.setting_row_timelapse_switch);
        assertFalse(timelapse.isChecked());

        timelapse.setChecked(true);
        assertEquals(3, preferences.getInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 0));
        timelapse.setChecked(false);
        assertEquals(1, preferences.getInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 0));
    }

    @Test
    public void intervalDialogStoresMillisecondsWithinFiveSecondsAndTenMinutes() {
        TimelapseSettingActivity activity = open();
        AlertDialog dialog = openDialog(activity, R.id.setting_row_timelapse_interval);
        NumberPicker minutes = (NumberPicker) dialog.findViewById(R.id.timelapse_interval_minutes_picker);
        NumberPicker seconds = (NumberPicker) dialog.findViewById(R.id.timelapse_interval_seconds_picker);
        // The default, 5 seconds, is also the least.
        assertEquals(0, minutes.getValue());
        assertEquals(5, seconds.getValue());
        assertEquals(5, seconds.getMinValue());

        minutes.setValue(2);
        seconds.setValue(30);
        ok(dialog);
        assertEquals(150000, preferences.getInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, 0));
        assertEquals(activity.getString(R.string.timelapse_interval_minutes_seconds, 2, 30),
                text(activity, R.id.timelapse_interval_status));

        preferences.edit().putInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, 600000).commit();
        dialog = openDialog(open(), R.id.setting_row_timelapse_interval);
        assertEquals(10, ((NumberPicker) dialog.findViewById(R.id.timelapse_interval_minutes_picker)).getValue());
        assertEquals(0, ((NumberPicker) dialog.findViewById(R.id.timelapse_interval_seconds_picker)).getMaxValue());
    }

    @Test
    public void numberDialogStoresTheCountAndNoLimitAsZero() {
        TimelapseSettingActivity activity = open();
        AlertDialog dialog = openDialog(activity, R.id.setting_row_timelapse_number);
        NumberPicker number = (NumberPicker) dialog.findViewById(R.id.timelapse_number_picker);
        number.setValue(20);
        ok(dialog);
        assertEquals(20, preferences.getInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, 0));
        assertEquals("20" + activity.getString(R.string.timelapse_number_unit), text(activity, R.id.timelapse_number_status));

        dialog = openDialog(activity, R.id.setting_row_timelapse_number);
        number = (NumberPicker) dialog.findViewById(R.id.timelapse_number_picker);
        assertEquals(20, number.getValue());
        number.setValue(1);
        ok(dialog);
        assertEquals(0, preferences.getInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, -1));
        assertEquals(activity.getString(R.string.not_slected), text(activity, R.id.timelapse_number_status));
    }
}
