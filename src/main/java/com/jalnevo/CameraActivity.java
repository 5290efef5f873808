/*
 * Drives a capture screen over PTP/IP. A shutter tap starts StopTimelapseTask while
 * timelapseRunning is true, otherwise CaptureTask in the mode isTimelapseMode picks at that
 * moment. Each task opens its own PtpipInitiator in the background, sets untouchable for its whole
 * run, and on success updates timelapseRunning and calls drawStatus, which also turns the tabs on
 * or off. Location updates run only between onResume and onPause. They fill latestLocation, which
 * CaptureTask turns into the GPS property before capturing. startView either opens the screen now
 * or parks the request in the static onActivityStartListener.
 */
package com.jalnevo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.eventlistener.OnLocationChangeListener;
import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ThetaException;
import com.jalnevo.util.GoogleAnalyticsTracking;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The still capture screen. The shutter takes a single photo, which stays on the camera, or, when
 * the firmware can set capture settings and the stored mode is 3, starts a time-lapse with the
 * stored interval and number and stops it on the next press. While the location setting is on,
 * the latest fix is written to the camera's GPS property before each capture.
 */
public class CameraActivity extends ThetaBaseActivity {

    /**
     * This Intent extra is read in onCreate and defaults to false, which leaves the time-lapse
     * setting button unwired and keeps CaptureTask from ever setting the still capture mode.
     */
    public static final String EXTRA_NAME_CAN_SET_CAPTURE_SETTINGS = "EXTRA_NAME_CAN_SET_CAPTURE_SETTINGS";

    /**
     * These are the still capture mode values sent with setStillCaptureMode. The stored preference
     * is also compared against the time-lapse value.
     */
    private static final short CAPTURE_MODE_SINGLE = 1;

    private static final short CAPTURE_MODE_TIMELAPSE = 3;

    /**
     * Time format of the GPS property, for example "20140101120000+0900".
     */
    private static final String GPS_DATE_FORMAT = "yyyyMMddHHmmssZ";

    private boolean canSetCaptureSettings;

    /**
     * True while a time-lapse runs on the camera, so the shutter stops it.
     */
    private boolean timelapseRunning;

    private TextView statusText;

    private Button shutterButton;

    /**
     * Created in onCreate, started in onResume when allowed, and stopped in every onPause.
     */
    private OnLocationChangeListener locationListener;

    /**
     * The latest fix, written by the location callbacks and read by the capture tasks.
     */
    private volatile Location latestLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_camera);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        canSetCaptureSettings = intent.getBooleanExtra(EXTRA_NAME_CAN_SET_CAPTURE_SETTINGS, false);
        // Status 1 means a time-lapse already runs; StartCameraTask copied its values into the
        // preferences.
        timelapseRunning = intent.getShortExtra(EXTRA_NAME_CAPTURE_STATUS, (short) 0) == 1;

        statusText = (TextView) findViewById(R.id.camera_status);
        shutterButton = (Button) findViewById(R.id.camera_shutter_button);
        // The choice is made at tap time, so settings changed since the last resume apply to the
        // next capture.
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timelapseRunning) {
                    new StopTimelapseTask().execute();
                } else {
                    new CaptureTask(isTimelapseMode()).execute();
                }
            }
        });

        View timelapseSettingButton = findViewById(R.id.camera_timelapse_setting_button);
        // The button is made visible and wired here only for capable firmware; otherwise it keeps
        // whatever visibility the layout gives it.
        if (canSetCaptureSettings) {
            timelapseSettingButton.setVisibility(View.VISIBLE);
            timelapseSettingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimelapseSettingActivity.startView(CameraActivity.this);
                }
            });
        }

        locationListener = new OnLocationChangeListener(this) {
            @Override
            public void onLocationChanged(Location location) {
                latestLocation = location;
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored settings may have changed in TimelapseSettingActivity.
        drawStatus();
        // Updates start only when both the setting and the fine-location permission hold. A fix
        // kept from earlier stays in latestLocation, but CaptureTask checks the setting again
        // before using it.
        if (isGpsEnabled() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationListener.startLocationUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped on every pause, even when onResume did not start the updates.
        locationListener.stopLocationUpdate();
    }

    /**
     * Starts the screen at once when the app is in the foreground, else on the next start of a
     * tabbed screen.
     */
    public static void startView(final Activity activity, final boolean canSetCaptureSettings,
                                 final short captureStatus) {
        // The deferred request goes into one static field, so a later deferred request replaces an
        // earlier one that has not run yet.
        if (isApplicationForeground(activity)) {
            startCameraView(activity, canSetCaptureSettings, captureStatus);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startCameraView(activity, canSetCaptureSettings, captureStatus);
                }
            };
        }
    }

    private static void startCameraView(Activity activity, boolean canSetCaptureSettings, short captureStatus) {
        Intent intent = new Intent(activity, CameraActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings back an existing CameraActivity in the task,
        // closes the screens above it, and hands it the intent without recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_NAME_CAN_SET_CAPTURE_SETTINGS, canSetCaptureSettings);
        intent.putExtra(EXTRA_NAME_CAPTURE_STATUS, captureStatus);
        activity.startActivity(intent);
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Time-lapse needs firmware that can set capture settings and the stored mode 3.
     */
    private boolean isTimelapseMode() {
        // For example, capable firmware with a stored mode of 3 gives true. A stored mode of 1, or
        // no stored value (default 1), gives false. Without capable firmware the result is false
        // whatever is stored.
        return canSetCaptureSettings
                && getPreferences().getInt(SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, CAPTURE_MODE_SINGLE)
                == CAPTURE_MODE_TIMELAPSE;
    }

    private boolean isGpsEnabled() {
        return getPreferences().getBoolean(SHARED_PREFERENCE_KEY_GPS, SHARED_PREFERENCE_GPS_DEFAULT);
    }

    private void drawStatus() {
        // The tabs stay off while a time-lapse runs.
        changeTabsButtonEnable(!timelapseRunning);
        // The interval is stored in milliseconds and shown in whole seconds by integer division,
        // so 5000 shows 5 and 2500 shows 2. A number of 0 shows the not-selected text, and 20
        // shows "20" followed by the unit string.
        if (timelapseRunning || isTimelapseMode()) {
            SharedPreferences preferences = getPreferences();
            int interval = preferences.getInt(SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, 5000);
            int number = preferences.getInt(SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, 0);
            String shots = number == 0 ? getString(R.string.not_slected)
                    : number + getString(R.string.timelapse_number_unit);
            statusText.setText(getString(timelapseRunning ? R.string.camera_status_timelapse_running
                    : R.string.camera_status_timelapse, interval / 1000, shots));
            shutterButton.setText(timelapseRunning ? R.string.camera_timelapse_stop : R.string.camera_timelapse_start);
        } else {
            statusText.setText(R.string.camera_status_single);
            shutterButton.setText(R.string.camera_shutter);
        }
    }

    /**
     * @return The fix as the camera's GPS property, for example
     * "35.671190,139.764362,0.00m@20140101120000+0900,WGS84"
     */
    private static String toGpsInfo(Location location) {
        // Locale.US keeps the digits ASCII. The Z pattern writes the default time zone's offset,
        // such as +0900.
        String time = new SimpleDateFormat(GPS_DATE_FORMAT, Locale.US).format(new Date(location.getTime()));
        // Locale.US forces '.' as the decimal mark; a locale with a decimal comma would add commas
        // inside the comma-separated fields.
        return String.format(Locale.US, "%.6f,%.6f,%.2fm@%s,%s", location.getLatitude(), location.getLongitude(),
                location.getAltitude(), time, OnLocationChangeListener.DEFAULT_DATUM);
    }

    /**
     * Takes a single photo (InitiateCapture, waiting for CaptureComplete) or starts a time-lapse
     * with the stored settings. Input is held until the camera answers.
     */
    private class CaptureTask extends AsyncTask<Void, Void, PtpipCommandResult> {

        private final boolean timelapse;

        /**
         * Stays null when the setting is off or no fix has arrived yet, and then the camera's GPS
         * property is not written.
         */
        private String gpsInfo;

        private int interval;

        private int number;

        CaptureTask(boolean timelapse) {
            this.timelapse = timelapse;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute and onPostExecute both run on the UI thread, so untouchable is set and
            // cleared there.
            untouchable = true;
            // The volatile field is read once, so the null check and toGpsInfo see the same fix.
            Location location = latestLocation;
            if (isGpsEnabled() && location != null) {
                gpsInfo = toGpsInfo(location);
            }
            // The time-lapse values are read on the UI thread at the press, before the background
            // work starts.
            SharedPreferences preferences = getPreferences();
            interval = preferences.getInt(SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, 5000);
            number = preferences.getInt(SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, 0);
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                if (gpsInfo != null) {
                    ptp.setGpsInfo(gpsInfo);
                }
                // Mode, interval and number are all set before initiateOpenCapture, so the
                // time-lapse starts with them.
                if (timelapse) {
                    ptp.setStillCaptureMode(CAPTURE_MODE_TIMELAPSE);
                    ptp.setTimeLapseInterval(interval);
                    ptp.setTimeLapseNumber(number);
                    ptp.initiateOpenCapture();
                } else {
                    // Capable firmware is switched back to single mode, since the last capture may
                    // have left it in time-lapse. Other firmware gets only initiateCapture.
                    if (canSetCaptureSettings) {
                        ptp.setStillCaptureMode(CAPTURE_MODE_SINGLE);
                    }
                    ptp.initiateCapture();
                }
                return PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("CaptureTask", "failed to capture", e);
                return PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("CaptureTask", "failed to capture. " + e.getStatus(), e);
                return toResult(e);
            }
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            untouchable = false;
            // A successful time-lapse start sets the flag and redraws, which disables the tabs and
            // turns the button into stop. A single photo only shows a toast.
            if (result == PtpipCommandResult.SUCCESS) {
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                        timelapse ? GoogleAnalyticsTracking.ACTION_TAKE_PHOTO_TIMELAPSE
                                : GoogleAnalyticsTracking.ACTION_TAKE_PHOTO,
                        GoogleAnalyticsTracking.LABEL_SUCCESS);
                if (timelapse) {
                    timelapseRunning = true;
                    drawStatus();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.camera_photo_taken, Toast.LENGTH_SHORT).show();
                }
            } else {
                // After a failure timelapseRunning is left unchanged.
                showFailure(result);
            }
        }
    }

    /**
     * Stops the running time-lapse (TerminateOpenCapture).
     */
    private class StopTimelapseTask extends AsyncTask<Void, Void, PtpipCommandResult> {

        @Override
        protected void onPreExecute() {
            untouchable = true;
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                // A new connection is opened just to send the stop.
                ptp.terminateOpenCapture();
                return PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("StopTimelapseTask", "failed to stop time-lapse", e);
                return PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("StopTimelapseTask", "failed to stop time-lapse. " + e.getStatus(), e);
                // 0x2018 Capture Already Terminated: the time-lapse has ended by itself.
                return e.getStatus() == 0x2018 ? PtpipCommandResult.SUCCESS : toResult(e);
            }
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            untouchable = false;
            if (result == PtpipCommandResult.SUCCESS) {
                // Clearing the flag lets drawStatus enable the tabs again and restore the start or
                // shutter label.
                timelapseRunning = false;
                drawStatus();
            } else {
                // The flag stays true, so the next tap tries to stop the time-lapse again.
                showFailure(result);
            }
        }
    }
}
