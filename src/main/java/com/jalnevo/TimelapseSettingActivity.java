/*
 * Lets the user edit three timelapse settings kept in the "RICOH_THETA" shared preferences:
 * whether still capture mode is timelapse, the interval between shots in milliseconds, and the
 * shot count. onCreate loads the stored values into a switch and two status views, and it opens
 * one of two dialog fragments when a row is tapped. Each dialog reads the preferences again,
 * writes the chosen value on OK and then updates the matching status view on the activity
 * directly. startView opens the screen either at once or through a listener kept for later.
 */
package com.jalnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.view.ThetaDialogFragment;
import com.jalnevo.view.TimelapseIntervalView;

/**
 * TimelapseSettingActivity is the activity to set timelapse capturing.
 */
public class TimelapseSettingActivity extends ThetaBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_timelapse_setting);
        super.onCreate(savedInstanceState);

        // Every read and write in this class uses this same preference file, so the activity and
        // both dialogs share state only through it and through the status views.
        final SharedPreferences sharedPreferences = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);

        Switch timelapseSwitch = (Switch) findViewById(R.id.setting_row_timelapse_switch);
        // Capture mode 3 shows timelapse as on; any other stored value, including the default 1
        // when nothing is saved, shows it as off.
        timelapseSwitch.setChecked(sharedPreferences.getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 1) == 3);
        timelapseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling writes mode 3 or 1 and commits synchronously, so the value is saved
                // before the handler returns.
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (isChecked) {
                    edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 3);
                } else {
                    edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 1);
                }
                edit.commit();
            }
        });

        View timelapseIntervalSetting = findViewById(R.id.setting_row_timelapse_interval);
        // The interval is stored in milliseconds with a default of 5000 (5 seconds); this copy
        // only fills the status view once, while the dialog reads the preference again each time
        // it opens.
        final int currentTimelapseInterval = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL", 5000);
        timelapseIntervalSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimelapseIntervalDialog timelapseIntervalDialog = new TimelapseIntervalDialog();
                timelapseIntervalDialog.showAllowingStateLoss(getFragmentManager());
            }
        });
        TimelapseIntervalView timelapseIntervalStatus = (TimelapseIntervalView) findViewById(R.id.timelapse_interval_status);
        timelapseIntervalStatus.setValue(currentTimelapseInterval);

        View timelapseNumberSetting = findViewById(R.id.setting_row_timelapse_number);
        // A stored count of 0, which is also the default, means no count has been chosen and is
        // shown as the not-selected text rather than a number.
        final int currentTimelapseNumber = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER", 0);
        timelapseNumberSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimelapseNumberDialog numberDialog = new TimelapseNumberDialog();
                numberDialog.showAllowingStateLoss(getFragmentManager());
            }
        });
        TextView timelapseNumberStatus = (TextView) findViewById(R.id.timelapse_number_status);
        if (currentTimelapseNumber == 0) {
            timelapseNumberStatus.setText(getString(R.string.not_slected));
        } else {
            timelapseNumberStatus.setText(String.valueOf(currentTimelapseNumber) + getString(R.string.timelapse_number_unit));
        }
    }

    /**
     * When the application is in the foreground the screen is launched immediately; otherwise the
     * launch is wrapped in a listener stored in the shared static field, replacing any listener
     * stored there before, and this call starts nothing itself.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            TimelapseSettingActivity.startTimelapseSettingView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    TimelapseSettingActivity.startTimelapseSettingView(activity);
                }
            };
        }
    }

    private static void startTimelapseSettingView(Activity activity) {
        Intent intent = new Intent(activity , TimelapseSettingActivity.class);
        // Together these flags reuse an existing instance of this activity instead of stacking a
        // new one, and finish any activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Edits the interval as minutes plus seconds, kept between 5 seconds and 10 minutes by the
     * picker ranges.
     */
    public static class TimelapseIntervalDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
            int currentTimelapseInterval = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL", 5000);
            // Splits milliseconds into the two pickers: 90000 ms is 90 s, giving 1 minute and 30
            // seconds, and 5000 gives 0 and 5.
            final int currentMinutes = currentTimelapseInterval / 1000 / 60;
            final int currentseconds = currentTimelapseInterval / 1000 % 60;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = inflater.inflate(R.layout.dialog_timelapse_interval, null);
            final NumberPicker minutesPicker = (NumberPicker) view.findViewById(R.id.timelapse_interval_minutes_picker);
            final NumberPicker secondsPicker = (NumberPicker) view.findViewById(R.id.timelapse_interval_seconds_picker);

            minutesPicker.setMaxValue(10);
            minutesPicker.setMinValue(0);
            minutesPicker.setValue(currentMinutes);
            // The seconds range is set before the value, so the stored seconds fall inside the
            // range that matches the stored minutes.
            setValidSecondsRange(currentMinutes, secondsPicker);
            secondsPicker.setValue(currentseconds);

            // Each minute change re-limits the seconds picker, so moving to 10 minutes leaves only
            // 0 seconds and moving to 0 minutes rules out anything under 5 seconds.
            minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    setValidSecondsRange(newVal, secondsPicker);
                }
            });

            builder.setTitle(R.string.timelapse_interval);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newMinutes = minutesPicker.getValue();
                    int newSeconds = secondsPicker.getValue();
                    // For example, 1 minute and 30 seconds becomes (60 + 30) * 1000 = 90000 ms,
                    // the same unit onCreate reads.
                    int newTimelapseInterval = (newMinutes * 60 + newSeconds) * 1000;
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL", newTimelapseInterval);
                    edit.commit();
                    TimelapseIntervalView timelapseIntervalStatus = (TimelapseIntervalView) getActivity().findViewById(R.id.timelapse_interval_status);
                    timelapseIntervalStatus.setValue(newTimelapseInterval);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing.
                }
            });

            return builder.create();
        }

        /**
         * At 10 minutes only 0 seconds is allowed, so the total can't exceed 10:00; at 0 minutes
         * the seconds start at 5, so the total is never below 5 s; any other minute value allows 0
         * to 59.
         */
        private void setValidSecondsRange(int currentMinutes, NumberPicker secondsPicker) {
            if (currentMinutes == 10) {
                secondsPicker.setMaxValue(0);
                secondsPicker.setMinValue(0);
            } else if (currentMinutes == 0) {
                secondsPicker.setMaxValue(59);
                secondsPicker.setMinValue(5);
            } else {
                secondsPicker.setMaxValue(59);
                secondsPicker.setMinValue(0);
            }
        }
    }

    /**
     * Edits the shot count with one picker whose lowest position stands for no count.
     */
    public static class TimelapseNumberDialog extends ThetaDialogFragment {
        /**
         * This picker value stands for "not selected" and maps to the stored count 0, so a count
         * of exactly 1 can't be chosen.
         */
        private static final int UNLIMITED = 1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            final SharedPreferences sharedPreferences = activity.getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
            int currentTimelapseNumber = sharedPreferences.getInt("SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER", 0);
            // A stored 0 is moved to picker position 1 so the picker opens on the not-selected
            // entry.
            if (currentTimelapseNumber == 0) {
                currentTimelapseNumber = UNLIMITED;
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = inflater.inflate(R.layout.dialog_timelapse_number, null);
            final NumberPicker timelapseNumberPicker = (NumberPicker) view.findViewById(R.id.timelapse_number_picker);

            // The picker runs from 1 to 200 and shows displayedValues[value - 1]; entry 0 is the
            // not-selected text and entry i shows i + 1, so every other picker value shows itself,
            // e.g. value 2 shows "2" and value 200 shows "200".
            final String[] displayedValues = new String[200];
            displayedValues[0] = getString(R.string.not_slected);
            for (int i = 1; i < displayedValues.length; i++) {
                displayedValues[i] = String.valueOf(i + 1);
            }
            timelapseNumberPicker.setMaxValue(displayedValues.length);
            timelapseNumberPicker.setMinValue(UNLIMITED);
            timelapseNumberPicker.setDisplayedValues(displayedValues);
            // Hides the unit label when the not-selected entry is reached and shows it again when
            // leaving it; other moves leave the label unchanged.
            timelapseNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (newVal == UNLIMITED) {
                        view.findViewById(R.id.timelapse_number_unit).setVisibility(View.INVISIBLE);
                    } else if (oldVal == UNLIMITED) {
                        view.findViewById(R.id.timelapse_number_unit).setVisibility(View.VISIBLE);
                    }
                }
            });
            timelapseNumberPicker.setValue(currentTimelapseNumber);
            // setValue above does not call the change listener, so the unit label for an initial
            // not-selected value has to be hidden here.
            if (currentTimelapseNumber == UNLIMITED) {
                view.findViewById(R.id.timelapse_number_unit).setVisibility(View.INVISIBLE);
            }

            builder.setTitle(R.string.timelapse_number);
            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newTimelapseNumber = timelapseNumberPicker.getValue();
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    TextView timelapseNumberStatus = (TextView) activity.findViewById(R.id.timelapse_number_status);
                    // Not-selected is saved as 0, matching the default that onCreate and this
                    // dialog read as no count; any other picker value is saved as the count
                    // itself.
                    if (newTimelapseNumber == UNLIMITED) {
                        edit.putInt("SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER", 0);
                        timelapseNumberStatus.setText(displayedValues[0]);
                    } else {
                        edit.putInt("SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER", newTimelapseNumber);
                        timelapseNumberStatus.setText(newTimelapseNumber + getString(R.string.timelapse_number_unit));
                    }
                    edit.commit();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing.
                }
            });

            return builder.create();
        }
    }
}
