package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ThetaException;
import com.jalnevo.lib.ptpip.entity.DeviceInfo;
import com.jalnevo.view.SimpleProgressDialogFragment;

import java.io.IOException;

/**
 * Camera info screen: the model, firmware version and serial number that GetDeviceInfo returns.
 */
public class DeviceInfoActivity extends SettingTabBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which looks up the tab views.
        setContentView(R.layout.activity_device_info);
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_cam_info);
        new GetDeviceInfoTask().execute();
    }

    public static void startView(Activity activity) {
        Intent intent = new Intent(activity, DeviceInfoActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Reads the DeviceInfo dataset off the main thread. A null result means the camera could not
     * be read; the rows are then left empty and the failed-to-connect toast is shown.
     */
    private class GetDeviceInfoTask extends AsyncTask<Void, Void, DeviceInfo> {
        SimpleProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
        }

        @Override
        protected DeviceInfo doInBackground(Void... params) {
            DeviceInfo deviceInfo = null;
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                deviceInfo = ptp.getDeviceInfo();
            } catch (IOException e) {
                Log.e("GetDeviceInfoTask", "failed to get device info", e);
            } catch (ThetaException e) {
                Log.e("GetDeviceInfoTask", "failed to get device info", e);
            }
            return deviceInfo;
        }

        @Override
        protected void onPostExecute(DeviceInfo deviceInfo) {
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            if (deviceInfo == null) {
                failedToConnectToast.show();
                return;
            }
            makeSettingRow(R.id.device_info_row_model, getString(R.string.info_device_model),
                    deviceInfo.getModel(), null, null, SettingRowStatus.CHECKBOX_INVISIBLE);
            makeSettingRow(R.id.device_info_row_firmware_version, getString(R.string.info_device_firmware_version),
                    deviceInfo.getDeviceVersion(), null, null, SettingRowStatus.CHECKBOX_INVISIBLE);
            makeSettingRow(R.id.device_info_row_serial_number, getString(R.string.info_device_serial_number),
                    deviceInfo.getSerialNumber(), null, null, SettingRowStatus.CHECKBOX_INVISIBLE);
        }
    }
}
