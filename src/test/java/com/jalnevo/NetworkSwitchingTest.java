/*
 * Robolectric tests of how the settings and news screens pick and leave networks while the device
 * is on the camera's Wi-Fi. Each test starts connected to the camera through CameraTestSupport and
 * disconnects in tearDown. One test pulls the settings screen to refresh, which shows the
 * configured-network chooser only once a camera connection has been recorded, and picks the camera
 * from it. The others trigger internet jobs and play the system's part. They fire network
 * callbacks, remove networks and return results from the Wi-Fi settings screen. waitUntil is used
 * wherever the outcome, a toast, a dialog or a redraw, arrives asynchronously.
 */
package com.jalnevo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevo.util.WifiController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

import static com.jalnevo.CameraTestSupport.next;
import static com.jalnevo.CameraTestSupport.shownDialog;
import static com.jalnevo.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Network switching: the configured-network chooser, and leaving the camera's Wi-Fi
 * before an internet job.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSwitchingTest {

    private Application app;
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        CameraTestSupport.connectToCamera(app);
    }

    @After
    public void tearDown() {
        CameraTestSupport.disconnect(app);
    }

    @Test
    public void choosingTheCameraFromTheNetworkListJoinsItAndConnects() throws Exception {
        // Starts from no connection, so the pull has nothing to join.
        CameraTestSupport.disconnect(app);
        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();

        // Never connected to a camera: no list, only the failure toast.
        pull(settings);
        assertTrue(waitUntil(() -> app.getString(R.string.text_failed_to_connect).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(settings.networkListDialog);

        // Recording a past camera connection is what unlocks the network list on the next pull.
        app.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE, true).commit();
        pull(settings);
        assertTrue(waitUntil(() -> settings.networkListDialog != null && settings.networkListDialog.getDialog() != null));
        ListView list = findList(settings.networkListDialog.getDialog().getWindow().getDecorView());
        // The list holds exactly one entry, the camera's SSID.
        assertEquals(1, list.getCount());
        assertEquals(CameraTestSupport.CAMERA_SSID, list.getItemAtPosition(0));
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertTrue(waitUntil(() -> CameraStandIn.getClock() != null));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(CameraTestSupport.CAMERA_SSID, WifiController.getSSID(wifiManager));
        // The redraw after the camera's values were read: its tasks are done.
        TextView connection = settings.findViewById(R.id.setting_row_connection_status).findViewById(R.id.setting_list_status);
        assertTrue(waitUntil(() -> app.getString(R.string.text_connection_status_online).equals(connection.getText().toString())));
    }

    @Test
    public void internetJobLeavesCameraWifiForMobileDataOrThroughWifiSettings() throws Exception {
        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();

        // Mobile data next to the camera's Wi-Fi: the job starts and the process binds to mobile data.
        settings.findViewById(R.id.setting_row_news).performClick();
        assertEquals(NewsActivity.class.getName(), next(settings).getComponent().getClassName());
        // Keeps the last mobile network the manager lists. The callbacks are then fired by hand,
        // as the system would fire them when the requested network comes up.
        Network mobile = null;
        for (Network network : connectivityManager.getAllNetworks()) {
            if (connectivityManager.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_MOBILE) {
                mobile = network;
            }
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(mobile);
        }
        // Binding the process to mobile data sends the job's traffic there while Wi-Fi stays on
        // the camera.
        assertEquals(mobile, connectivityManager.getBoundNetworkForProcess());
        // The next internet job replaces that request instead of holding a second one.
        settings.findViewById(R.id.setting_row_news).performClick();
        next(settings);
        // One registered callback after the second job shows that the earlier request was released
        // before the new one was made.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());

        // No mobile data: the Wi-Fi settings; coming back still on the camera fails the job.
        shadowOf(connectivityManager).clearAllNetworks();
        settings.findViewById(R.id.setting_row_login_logout).performClick();
        // The return from the settings screen is simulated with RESULT_CANCELED. The device is
        // still on the camera, so the job fails with a toast and starts nothing.
        shadowOf(settings).receiveResult(openWifiSettings(settings), Activity.RESULT_CANCELED, null);
        assertTrue(waitUntil(() -> app.getString(R.string.text_internet_unavailable).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Coming back on another network lets the job go on.
        settings.findViewById(R.id.setting_row_login_logout).performClick();
        Intent wifiSettings = openWifiSettings(settings);
        // Disconnecting before the return means the check made after settings finds a network
        // other than the camera's.
        CameraTestSupport.disconnect(app);
        shadowOf(settings).receiveResult(wifiSettings, Activity.RESULT_CANCELED, null);
        assertEquals(LoginStartActivity.class.getName(), next(settings).getComponent().getClassName());
    }

    @Test
    public void cancellingTheSwitchOnTheNewsScreenShowsTheStoredNewsWithoutAskingAgain() throws Exception {
        // Removes every mobile network, so the news screen has no way to the internet and asks
        // about switching as soon as it opens.
        for (Network network : connectivityManager.getAllNetworks()) {
            if (connectivityManager.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_MOBILE) {
                shadowOf(connectivityManager).removeNetwork(network);
            }
        }
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // Declining the switch must still fill the list, from the stored feed. A single shown
        // dialog means the screen did not ask again.
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitUntil(() -> ((ViewGroup) news.findViewById(R.id.news_list)).getChildCount() > 0));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Presses the Wi-Fi settings button of the dialog; returns the settings screen's intent. */
    private static Intent openWifiSettings(Activity activity) throws Exception {
        // The positive button is the Wi-Fi settings button, and the intent it starts must target
        // the system Wi-Fi settings.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = next(activity);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.getAction());
        return intent;
    }

    /** Drags the screen's pull-to-refresh view down past its refresh distance. */
    private static void pull(Activity activity) {
        View view = activity.findViewById(R.id.pull_refresh_scrollview);
        // Every event shares this down time, so they form one gesture. y runs from 100 to 400 in
        // steps of 20: a down at 100, fourteen moves and an up at 400, a 300-pixel drag.
        long downTime = SystemClock.uptimeMillis();
        for (int y = 100; y <= 400; y += 20) {
            int action = y == 100 ? MotionEvent.ACTION_DOWN : y == 400 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Searches the view tree depth first and returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
