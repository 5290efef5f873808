package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ThetaException;
import com.jalnevo.view.SimpleProgressDialogFragment;

import java.io.IOException;

/**
 * Camera Wi-Fi password screen: sends a new password for the camera's own access point over
 * PTP/IP. SettingTopActivity opens it only for a firmware that can change the password.
 */
public class ChangeWifiPasswordActivity extends SettingTabBaseActivity {

    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which looks up the tab views.
        setContentView(R.layout.activity_change_wifi_password);
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_change_wifi_password);

        passwordText = (EditText) findViewById(R.id.change_wifi_password_text);
        findViewById(R.id.change_wifi_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordText.getText().toString();
                // A Wi-Fi (WPA2) passphrase is 8 to 63 characters; any other length is refused
                // here and never sent to the camera.
                if (password.length() < 8 || password.length() > 63) {
                    Toast.makeText(getApplicationContext(), R.string.info_wifi_password_length, Toast.LENGTH_LONG).show();
                    return;
                }
                new SetWifiPasswordTask(password).execute();
            }
        });
    }

    public static void startView(Activity activity) {
        Intent intent = new Intent(activity, ChangeWifiPasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Shows a progress dialog, writes the password and maps status 8217 to a busy result. On
     * success the screen reports it and closes.
     */
    private class SetWifiPasswordTask extends AsyncTask<Void, Void, PtpipCommandResult> {
        private String password;
        SimpleProgressDialogFragment dialog;

        public SetWifiPasswordTask(String password) {
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                ptp.setWifiPassword(password);
                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("SetWifiPasswordTask", "error occurred when set wifi password", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("SetWifiPasswordTask", "error occurred when set wifi password", e);
                result = toResult(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            if (result == PtpipCommandResult.SUCCESS) {
                Toast.makeText(getApplicationContext(), R.string.info_wifi_password_changed, Toast.LENGTH_LONG).show();
                finish();
            } else {
                showFailure(result);
            }
        }
    }
}
