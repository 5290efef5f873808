package com.jalnevo.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.jalnevo.R;

/**
 * Tells the user to leave the camera's Wi-Fi and opens the system Wi-Fi settings. On return from
 * the settings CallbackResult.onWifiSettingResult() is called; cancelling calls onCancel().
 */
@SuppressLint("ValidFragment")
public class ConnectWifiDialog extends ThetaDialogFragment {
    private static final int REQUEST_WIFI_SETTING = 1;

    /**
     * The result of the dialog.
     */
    public interface CallbackResult {
        /** The user came back from the Wi-Fi settings. */
        void onWifiSettingResult();

        /** The user cancelled the dialog. */
        void onCancel();
    }

    private int titleId;
    private int messageId;
    private CallbackResult callbackResult;

    public ConnectWifiDialog() {
        // Re-created by the system after a restart; without a callback it only closes itself.
    }

    /**
     * @param titleId the title, or 0 for none
     * @param messageId the message
     * @param callbackResult receives the result
     */
    public ConnectWifiDialog(int titleId, int messageId, CallbackResult callbackResult) {
        this.titleId = titleId;
        this.messageId = messageId;
        this.callbackResult = callbackResult;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.setMessage(messageId);
        // The listener is replaced in onStart, so the dialog stays while the settings are open.
        builder.setPositiveButton(R.string.text_open_wifi_settings, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callbackResult != null) {
                    callbackResult.onCancel();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (callbackResult == null) {
            dismissAllowingStateLoss();
            return;
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_WIFI_SETTING);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no result code of its own, so any return counts.
        if (requestCode == REQUEST_WIFI_SETTING) {
            dismissAllowingStateLoss();
            if (callbackResult != null) {
                callbackResult.onWifiSettingResult();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callbackResult != null) {
            callbackResult.onCancel();
        }
    }
}
