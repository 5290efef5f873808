package com.jalnevo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.jalnevo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi side of the camera link. A camera's access point is told by its SSID prefix; every
 * other configured network is a general network.
 */
public class WifiController {

    /**
     * SSID prefix of the camera's access point, the one SwitchNetworkTask checks.
     */
    public static final String CAMERA_SSID_PREFIX = "THETA";

    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * waitCommunication and switchToWifiNetwork poll this many times, WAIT_INTERVAL apart.
     */
    private static final int WAIT_COUNT = 20;

    private static final long WAIT_INTERVAL = 500;

    private static final String TAG = "WifiController";

    private WifiController() {
    }

    /**
     * @return true while the device is connected to a camera's access point
     */
    public static boolean isConnectedToReceptor(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        String ssid = getSSID(wifiManager);
        return ssid != null && ssid.startsWith(CAMERA_SSID_PREFIX);
    }

    /**
     * @return SSID of the connected Wi-Fi without quotes, or null when not connected
     */
    public static String getSSID(WifiManager wifiManager) {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        String ssid = unquote(info.getSSID());
        if (ssid == null || ssid.isEmpty() || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        return ssid;
    }

    /**
     * @return SSIDs of the configured camera access points
     */
    public static List<String> getConfiguredCameraList(WifiManager wifiManager) {
        return getConfiguredList(wifiManager, true);
    }

    /**
     * @return SSIDs of the other configured networks, then the mobile network entry
     */
    public static List<String> getConfiguredGeneralNetworkList(WifiManager wifiManager, Context context) {
        List<String> list = getConfiguredList(wifiManager, false);
        list.add(context.getString(R.string.text_mobile_network));
        return list;
    }

    /**
     * Connects to the configured network of that SSID and waits, bounded, until it is connected
     * and usable.
     *
     * @return true when connected to it
     */
    public static boolean switchToWifiNetwork(WifiManager wifiManager, String ssid,
                                              ConnectivityManager connectivityManager) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration target = null;
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (ssid.equals(unquote(configuration.SSID))) {
                    target = configuration;
                }
            }
        }
        if (target == null) {
            return false;
        }
        wifiManager.enableNetwork(target.networkId, true);
        wifiManager.reconnect();
        for (int i = 0; i < WAIT_COUNT; i++) {
            if (ssid.equals(getSSID(wifiManager))) {
                return waitCommunication(connectivityManager);
            }
            if (!sleep()) {
                break;
            }
        }
        return false;
    }

    /**
     * Leaves Wi-Fi for mobile data: Wi-Fi is switched off, or, where the system refuses that,
     * the process is bound to mobile data.
     *
     * @return true when a network is usable afterwards
     */
    public static boolean switchToCarrierNetwork(WifiManager wifiManager, ConnectivityManager connectivityManager) {
        if (!wifiManager.setWifiEnabled(false)) {
            NetworkSwitcher.bindProcessToMobileData(connectivityManager);
        }
        return waitCommunication(connectivityManager);
    }

    /**
     * Waits, at most WAIT_COUNT * WAIT_INTERVAL ms, until the active network is connected.
     *
     * @return true when it is
     */
    public static boolean waitCommunication(ConnectivityManager connectivityManager) {
        for (int i = 0; i < WAIT_COUNT; i++) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
            if (!sleep()) {
                break;
            }
        }
        return false;
    }

    /**
     * Enables every configured network again after a switch disabled the others.
     */
    public static void enableAllNetworks(WifiManager wifiManager) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            return;
        }
        for (WifiConfiguration configuration : configurations) {
            wifiManager.enableNetwork(configuration.networkId, false);
        }
    }

    /**
     * @return true on the camera's Wi-Fi with no mobile data to reach the internet through
     */
    public static boolean isNeedToSwitchGeneralNetwork(Context context) {
        if (!isConnectedToReceptor(context)) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null || !NetworkSwitcher.hasMobileData(manager);
    }

    private static List<String> getConfiguredList(WifiManager wifiManager, boolean camera) {
        List<String> list = new ArrayList<String>();
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            return list;
        }
        for (WifiConfiguration configuration : configurations) {
            String ssid = unquote(configuration.SSID);
            if (ssid != null && !list.contains(ssid) && ssid.startsWith(CAMERA_SSID_PREFIX) == camera) {
                list.add(ssid);
            }
        }
        return list;
    }

    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static boolean sleep() {
        try {
            Thread.sleep(WAIT_INTERVAL);
            return true;
        } catch (InterruptedException e) {
            Log.d(TAG, "wait interrupted", e);
            return false;
        }
    }
}
