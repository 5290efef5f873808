package com.jalnevo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.jalnevo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectWifiDialogTest {
    private int results;
    private int cancels;

    private AlertDialog show(Activity activity) {
        ConnectWifiDialog dialog = new ConnectWifiDialog(0, R.string.text_internet_unavailable, new ConnectWifiDialog.CallbackResult() {
            @Override
            public void onWifiSettingResult() {
                results++;
            }

            @Override
            public void onCancel() {
                cancels++;
            }
        });
        dialog.showAllowingStateLoss(activity.getFragmentManager());
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void returnFromWifiSettingsReportsTheResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = show(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        assertEquals(0, results);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, results);
        assertEquals(0, cancels);
    }

    @Test
    public void cancelReportsCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        show(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, results);
        assertEquals(1, cancels);
    }
}
