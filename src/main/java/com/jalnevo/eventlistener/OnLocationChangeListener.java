package com.jalnevo.eventlistener;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Listens to both the GPS and the network providers and forwards fixes to the abstract
 * onLocationChanged. GPS fixes always pass through. Network fixes pass only while GPS is disabled
 * or has no current first fix. Nothing is requested until startLocationUpdate is called.
 */
public abstract class OnLocationChangeListener {
    //--- Constants ----------------------------------------------------------------------------//

    /**
     * The default datum name.
     */
    public static final String DEFAULT_DATUM = "WGS84";

    /**
     * Log tag.
     */
    private static final String TAG = "OnLocationChangeListener";

    /**
     * The time interval in milliseconds for location update.
     */
    private final int GPS_UPDATE_INTERVAL_TIME = 0;

    /**
     * The distance interval in meters for location update.
     */
    private final int GPS_UPDATE_INTERVAL_METER = 0;

    //--- Private Variables ---------------------------------------------------------------------//

    /**
     * LocationManager instance.
     */
    private LocationManager locationManager;

    /**
     * GPS status. This can be acquired by Listener for GpsStatus.
     */
    private int gpsStatus;

    /**
     * Listener for changing geo location from GPS.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        /**
         * Not used.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Do nothing.
        }

        /**
         * Not used.
         */
        @Override
        public void onProviderEnabled(String provider) {
            // Do nothing.
        }

        /**
         * Not used.
         */
        @Override
        public void onProviderDisabled(String provider) {
            // Do nothing.
        }

        /**
         * The callback passed to requestLocationUpdates. This is called when a location changed.
         * @param location Location instance.
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "gps location changed");
            // GPS fixes are forwarded unconditionally, with no status check.
            OnLocationChangeListener.this.onLocationChanged(location);
        }
    };

    /**
     * Listener for changing geo location from Network.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        /**
         * Not used.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Do nothing.
        }

        /**
         * Not used.
         */
        @Override
        public void onProviderEnabled(String provider) {
            // Do nothing.
        }

        /**
         * Not used.
         */
        @Override
        public void onProviderDisabled(String provider) {
            // Do nothing.
        }

        /**
         * The callback passed to requestLocationUpdates. This is called when a location changed.
         * @param location Location instance.
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "network location changed");
            // gpsStatus starts at 0, which is not FIRST_FIX, so network fixes pass until GPS
            // reports a first fix. A later STARTED or STOPPED event lets them through again.
            if (willUseNetworkLocation()) {
                OnLocationChangeListener.this.onLocationChanged(location);
            }
        }
    };

    /**
     * Listener for GPS status.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        /**
         * Called when GPS status is updated. Updates gpsStatus.
         * @param event GPS status.
         */
        @Override
        public void onGpsStatusChanged(int event) {
            // Satellite status events don't change the stored status.
            if (GpsStatus.GPS_EVENT_SATELLITE_STATUS != event) {
                // Satellite status events arrive repeatedly and would overwrite FIRST_FIX. Only
                // STARTED, STOPPED and FIRST_FIX are kept.
                gpsStatus = event;
            }
        }
    };

    /**
     * Callback for GNSS status, used from API 24 instead of gpsStatusListener: GpsStatus is not
     * supported for apps targeting API 31 and above. Keeps the same events in gpsStatus.
     */
    private Object gnssStatusCallback;

    //--- Constructor --------------------------------------------------------------------------//

    /**
     * Constructor of this class.
     */
    public OnLocationChangeListener(Context context) {
        // Only obtains the manager. No listener is registered here.
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStatusCallback = createGnssStatusCallback();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Object createGnssStatusCallback() {
        return new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                gpsStatus = GpsStatus.GPS_EVENT_STARTED;
            }

            @Override
            public void onStopped() {
                gpsStatus = GpsStatus.GPS_EVENT_STOPPED;
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                gpsStatus = GpsStatus.GPS_EVENT_FIRST_FIX;
            }
        };
    }

    //--- Event Handlers -----------------------------------------------------------------------//

    /**
     * This callback is called when geo location is changed.
     *
     * @param location the Location calculated by LocationProvider
     */
    public abstract void onLocationChanged(Location location);

    //--- Public Methods -----------------------------------------------------------------------//

    /**
     * Start update of GPS location.
     */
    public void startLocationUpdate() {
        Log.d("THETA LOG", "startLocationUpdate");
        // The status listener is registered even when GPS is disabled. stopLocationUpdate removes
        // it again.
        if (gnssStatusCallback != null) {
            locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssStatusCallback);
        } else {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "GPS is enabled");
            // Zero milliseconds and zero meters ask for fixes as often as the provider delivers
            // them.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    GPS_UPDATE_INTERVAL_TIME,
                    GPS_UPDATE_INTERVAL_METER,
                    gpsLocationListener
            );
        }

        // Both providers may run at once. willUseNetworkLocation decides which network fixes reach
        // the subclass.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "Network location is enabled");
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    GPS_UPDATE_INTERVAL_TIME,
                    GPS_UPDATE_INTERVAL_METER,
                    networkLocationListener
            );
        }
    }

    /**
     * Stop update of GPS location.
     */
    public void stopLocationUpdate() {
        Log.d("THETA LOG", "stopLocationUpdate");
        // All three listeners are removed, whichever providers were enabled at start.
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
        if (gnssStatusCallback != null) {
            locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssStatusCallback);
        } else {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    //--- Private Methods ----------------------------------------------------------------------//

    /**
     * Returns whether use location from Network.
     *
     * @return true: use location from Network. false: not.
     */
    private boolean willUseNetworkLocation() {
        // Use Network, if
        // - Location provider of gps is disabled, or
        // - gps status is in not GpsStatus.GPS_EVENT_FIRST_FIX.
        return (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                || (GpsStatus.GPS_EVENT_FIRST_FIX != gpsStatus);
    }

}
