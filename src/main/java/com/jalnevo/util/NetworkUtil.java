/*
 * Carries out the low-level steps of a network switch through WifiController: warming up Wi-Fi,
 * and moving to a chosen Wi-Fi network or to the carrier network.
 */
package com.jalnevo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.jalnevo.R;
import com.theta360.lib.ThetaController;
import com.theta360.lib.ThetaException;
import com.theta360.lib.ThetaIOException;

class NetworkUtil {

    private NetworkUtil() {
    }

    // Enable WiFi and wait until communication is possible
    static void warmUpWifi(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiController.waitCommunication(connectivityManager);
    }

    static boolean setNetwork(Context applicationContext, ConnectivityManager connectivityManager, WifiManager wifiManager,
                                String ssid) {
        // The camera session is closed before any switch. A failure here is only logged, and the
        // switch still goes ahead.
        try {
            ThetaController theta = ThetaController.getInstance(applicationContext);
            theta.closeSession();
        } catch (ThetaException | ThetaIOException e) {
            Log.e("NetworkUtil", "failed closing session");
        }
        boolean result;
        // The localized mobile network label stands for the carrier network, and that path always
        // reports true.
        if (ssid.equals(applicationContext.getString(R.string.text_mobile_network))) {
            WifiController.switchToCarrierNetwork(wifiManager, connectivityManager);
            result =  true;
        } else {
            result = WifiController.switchToWifiNetwork(wifiManager, ssid, connectivityManager);
        }
        return result;
    }
}
