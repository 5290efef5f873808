/*
 * Checks WifiController against the network state that CameraTestSupport sets up: connected to the
 * camera's network before each test, disconnected after. The tests cover how configured networks
 * are split into camera and general lists, switching between Wi-Fi networks and the carrier
 * network, the missing SSID when Wi-Fi is off or not connected, and when a general network is
 * needed.
 */
package com.jalnevo.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.jalnevo.CameraTestSupport;
import com.jalnevo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WifiControllerTest {

    private Application app;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each test starts on the camera network; tearDown undoes this.
        CameraTestSupport.connectToCamera(app);
    }

    @After
    public void tearDown() {
        CameraTestSupport.disconnect(app);
    }

    @Test
    public void configuredNetworksSplitByCameraPrefix() {

        assertEquals(Collections.singletonList(CameraTestSupport.CAMERA_SSID),
                WifiController.getConfiguredCameraList(wifiManager));
        // The general list holds the non-camera SSID, followed by the mobile network's label
        // string.
        assertEquals(Arrays.asList(CameraTestSupport.HOME_SSID, app.getString(R.string.text_mobile_network)),
                WifiController.getConfiguredGeneralNetworkList(wifiManager, app));
    }

    @Test
    public void switchingNetworksFollowsTheChosenSsid() {
        assertTrue(WifiController.isConnectedToReceptor(app));

        // After switching, the reported SSID is the home one, so the app no longer counts as
        // connected to the camera.
        assertTrue(WifiController.switchToWifiNetwork(wifiManager, CameraTestSupport.HOME_SSID, connectivityManager));
        assertEquals(CameraTestSupport.HOME_SSID, WifiController.getSSID(wifiManager));
        assertFalse(WifiController.isConnectedToReceptor(app));

        // An SSID that is not among the configured networks cannot be switched to, and the result
        // is false.
        assertFalse(WifiController.switchToWifiNetwork(wifiManager, "THETA-not-configured", connectivityManager));
    }

    @Test
    public void noSsidWhenWifiIsOffOrNotConnected() {
        CameraTestSupport.disconnect(app);
        assertNull(WifiController.getSSID(wifiManager));

        CameraTestSupport.connectToCamera(app);
        // Switching to the carrier network leaves no Wi-Fi SSID and no camera connection.
        assertTrue(WifiController.switchToCarrierNetwork(wifiManager, connectivityManager));
        assertNull(WifiController.getSSID(wifiManager));
        assertFalse(WifiController.isConnectedToReceptor(app));
    }

    @Test
    public void cameraWifiWithoutMobileDataNeedsSwitching() {
        // On the camera's Wi-Fi with mobile data still present, no switch is needed.
        assertFalse(WifiController.isNeedToSwitchGeneralNetwork(app));

        // Clearing all networks takes away mobile data, so only a switch of network can reach the
        // internet.
        org.robolectric.Shadows.shadowOf(connectivityManager).clearAllNetworks();
        assertTrue(WifiController.isNeedToSwitchGeneralNetwork(app));
    }
}
