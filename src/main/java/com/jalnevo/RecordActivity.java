package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ThetaException;
import com.jalnevo.util.GoogleAnalyticsTracking;

import java.io.IOException;

/**
 * The movie screen, opened while the camera is in movie mode (0). The record button starts a
 * movie (InitiateOpenCapture) and stops it (TerminateOpenCapture); the screen shows whether the
 * camera records.
 */
public class RecordActivity extends ThetaBaseActivity {

    private boolean recording;

    private TextView statusText;

    private Button recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_record);
        super.onCreate(savedInstanceState);

        statusText = (TextView) findViewById(R.id.record_status);
        recordButton = (Button) findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RecordTask(!recording).execute();
            }
        });
        // A movie may already run, started before this screen opened.
        new CheckRecordingTask().execute();
    }

    /**
     * Starts the screen at once when the app is in the foreground, else on the next start of a
     * tabbed screen.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startRecordView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startRecordView(activity);
                }
            };
        }
    }

    private static void startRecordView(Activity activity) {
        Intent intent = new Intent(activity, RecordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private void drawStatus() {
        // The tabs stay off while a movie records.
        changeTabsButtonEnable(!recording);
        statusText.setText(recording ? R.string.record_status_recording : R.string.record_status_idle);
        recordButton.setText(recording ? R.string.record_stop : R.string.record_start);
    }

    /**
     * Reads the capture status: 1 while a movie runs.
     */
    private class CheckRecordingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                return ptp.getCaptureStatus() == 1;
            } catch (IOException e) {
                Log.e("CheckRecordingTask", "failed to get capture status", e);
            } catch (ThetaException e) {
                Log.e("CheckRecordingTask", "failed to get capture status. " + e.getStatus(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                recording = result;
                drawStatus();
            }
        }
    }

    /**
     * Starts or stops the movie. Input is held until the camera answers.
     */
    private class RecordTask extends AsyncTask<Void, Void, PtpipCommandResult> {

        private final boolean start;

        RecordTask(boolean start) {
            this.start = start;
        }

        @Override
        protected void onPreExecute() {
            untouchable = true;
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                if (start) {
                    ptp.initiateOpenCapture();
                } else {
                    ptp.terminateOpenCapture();
                }
                return PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("RecordTask", "failed to " + (start ? "start" : "stop") + " recording", e);
                return PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("RecordTask", "failed to " + (start ? "start" : "stop") + " recording. " + e.getStatus(), e);
                return toResult(e);
            }
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            untouchable = false;
            if (result == PtpipCommandResult.SUCCESS) {
                recording = start;
                drawStatus();
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                        start ? GoogleAnalyticsTracking.ACTION_START_RECORDING
                                : GoogleAnalyticsTracking.ACTION_FINISH_RECORDING,
                        GoogleAnalyticsTracking.LABEL_SUCCESS);
            } else {
                showFailure(result);
            }
        }
    }
}
