package com.jalnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnevo.lib.ThetaException;
import com.jalnevo.lib.ptpip.connector.PtpipConnector;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

import standin.CameraStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gives the device the Wi-Fi state a phone has next to the camera: the camera's access point
 * and a home network configured, and the device connected to the camera (or to nothing). Also
 * the waiting and tapping the screen tests share.
 */
public final class CameraTestSupport {

    public static final String CAMERA_SSID = "THETA" + CameraStandIn.SERIAL_NUMBER + ".OSC";

    public static final String HOME_SSID = "home-network";

    private CameraTestSupport() {
    }

    /**
     * Starts the stand-in camera (fresh state) and connects the device's Wi-Fi to its access point.
     */
    public static void connectToCamera(Context context) {
        CameraStandIn.start();
        CameraStandIn.reset();
        WifiManager wifiManager = wifiManager(context);
        wifiManager.setWifiEnabled(true);
        int camera = configuredNetworkId(wifiManager, CAMERA_SSID);
        configuredNetworkId(wifiManager, HOME_SSID);
        wifiManager.enableNetwork(camera, true);
        // Robolectric's reconnect joins the last enabled network and makes Wi-Fi the active network.
        wifiManager.reconnect();
    }

    /**
     * Closes the app's camera connection and leaves Wi-Fi; mobile data stays the active network.
     */
    public static void disconnect(Context context) {
        try {
            PtpipConnector.close();
        } catch (ThetaException e) {
            // the stand-in may have refused CloseSession; the sockets are closed anyway
        }
        shadowOf(wifiManager(context)).setConnectionInfo(ShadowWifiInfo.newInstance());
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds, so that AsyncTasks
     * finish their background work and post their results.
     */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Runs the main looper and the paused AsyncTask executor until neither has work left.
     */
    public static void settle(PausedExecutorService executor) {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /**
     * @return The intent the activity starts next, once it has started one
     */
    public static Intent next(Activity activity) throws Exception {
        assertTrue(waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * @return The latest alert dialog, once it shows
     */
    public static AlertDialog shownDialog() throws Exception {
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the settings row and picks the item of its single-choice dialog.
     */
    public static void choose(Activity activity, int rowId, int item) throws Exception {
        activity.findViewById(rowId).performClick();
        shadowOf(shownDialog().getListView()).performItemClick(item);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * @return The status text of a settings row
     */
    public static String rowStatus(Activity activity, int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.setting_list_status)).getText().toString();
    }

    /**
     * Touches the view as a finger does: down, then up.
     */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static int configuredNetworkId(WifiManager wifiManager, String ssid) {
        if (wifiManager.getConfiguredNetworks() != null) {
            for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
                if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                    return configuration.networkId;
                }
            }
        }
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        return wifiManager.addNetwork(configuration);
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
