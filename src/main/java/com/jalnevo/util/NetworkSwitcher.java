/*
 * Switches the app between Wi-Fi networks and mobile data. An instance wraps an activity and a
 * NetworkRepository. warmUpAndGetNetworkList turns Wi-Fi on and waits before asking the repository
 * for names, and setNetworkTo hands a chosen name to NetworkUtil. The static methods ask
 * ConnectivityManager for a cellular or Wi-Fi network and bind the whole process to it once one is
 * available. One static callback field, shared by all instances and guarded by the class lock,
 * holds the current request.
 */
package com.jalnevo.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.jalnevo.R;

import java.util.List;

public class NetworkSwitcher {
    private final Activity activity;
    private final String dialogTitle;
    private final NetworkRepository repo;

    /**
     * Holds nothing until setListener is called.
     */
    protected Listener listener;

    /** The callback of the last network request made by the bind methods. */
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Package-private, so only classes in com.jalnevo.util can create one.
     */
    NetworkSwitcher(Activity activity, String dialogTitle, NetworkRepository repo) {
        this.activity = activity;
        this.dialogTitle = dialogTitle;
        this.repo = repo;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private List<String> warmUpAndGetNetworkList() {
        NetworkUtil.warmUpWifi(
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE),
                (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // The repository is asked only after warmUpWifi returns, which waits until communication
        // is possible.
        return repo.getNetworkList();
    }

    private boolean setNetworkTo(String ssid) {
        return NetworkUtil.setNetwork(
                activity.getApplicationContext(),
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE),
                (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE),
                ssid);
    }

    private void showRetryToast() {
        Toast.makeText(activity, activity.getString(R.string.text_retry_choose_network), Toast.LENGTH_LONG).show();
    }

    /**
     * If several mobile networks exist, the state of the last one in the array wins. With none,
     * false is returned.
     */
    public static boolean hasMobileData(final ConnectivityManager manager) {
        boolean mobileData = false;
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo networkInfo = manager.getNetworkInfo(network);
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileData = networkInfo.isConnectedOrConnecting();
            }
        }

        return mobileData;
    }

    public static synchronized void bindProcessToMobileData(final ConnectivityManager manager) {
        final NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Returns at once. The process is bound only when onAvailable reports a cellular network.
        // The request made before is released, so only the newest one holds a network.
        releaseNetworkRequest(manager);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                manager.bindProcessToNetwork(network);
            }
        };
        // The request stays registered until the next bind call releases it.
        manager.requestNetwork(req.build(), networkCallback);
    }

    public static synchronized void bindProcessToWiFi(final ConnectivityManager manager) {
        final NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Same flow as bindProcessToMobileData but with the Wi-Fi transport. Calling either method
        // replaces the request made by the other.
        releaseNetworkRequest(manager);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                manager.bindProcessToNetwork(network);
            }
        };
        manager.requestNetwork(req.build(), networkCallback);
    }

    private static void releaseNetworkRequest(ConnectivityManager manager) {
        // Clearing the field after unregistering stops a later call from unregistering the same
        // callback twice, which ConnectivityManager rejects with IllegalArgumentException.
        if (networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    public interface NetworkRepository {
        List<String> getNetworkList();
    }

    public interface Listener {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    /**
     * Empty defaults, so a subclass overrides only the outcomes it handles.
     */
    public static abstract class SimpleListener implements Listener {
        @Override
        public void onSuccess() {
        }
        @Override
        public void onFailure() {
        }
        @Override
        public void onCancel() {
        }
    }
}
