package com.jalnevo.sphere;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jalnevo.opengl.SightPosition;
import com.jalnevo.util.Logger;

/**
 * Head tracking for the VR views: while started, the rotation-vector sensor turns the sight to
 * where the back of the phone points. The yaw keeps the sight's heading at the start; the pitch
 * is the phone's own.
 */
public class HeadTrackingManager implements SensorEventListener {

    private static final Logger LOG = new Logger("HeadTrackingManager");

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private SightPosition sight;
    private boolean started = false;
    private boolean registered = false;
    /** Yaw added to the phone's heading; NaN until the first reading after a start. */
    private float yawOffset = Float.NaN;
    /** The last heading, unwrapped so it never jumps by 360 degrees. */
    private float lastHeading;
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private final float[] rotation = new float[9];

    public HeadTrackingManager(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    /** Whether the device has a rotation-vector sensor. */
    public boolean hasRequiredSensor() {
        return sensor != null;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Start tracking into the sight and keep the screen orientation while the phone moves.
     * Does nothing without the sensor.
     */
    public void startVRView(Activity activity, SightPosition sight) {
        if (!hasRequiredSensor()) {
            LOG.w("No rotation vector sensor.");
            return;
        }
        this.sight = sight;
        if (!started) {
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        started = true;
        yawOffset = Float.NaN;
        sight.stopFling();
        register();
    }

    /** Stop tracking and give the screen orientation back. */
    public void stopVRView(Activity activity, SightPosition sight) {
        if (started) {
            activity.setRequestedOrientation(savedOrientation);
        }
        started = false;
        unregister();
        this.sight = null;
    }

    /** Register again if tracking was started; call from the activity's onResume. */
    public void onResume() {
        if (started) {
            // The heading may have changed while paused, so the sight keeps its yaw.
            yawOffset = Float.NaN;
            register();
        }
    }

    /** Unregister while paused; tracking stays started. Call from the activity's onPause. */
    public void onPause() {
        unregister();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!started || sight == null) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // The back of the phone is the device's -z axis; the rotation matrix's third column is
        // the device z axis in world coordinates (x east, y north, z up).
        float east = -rotation[2];
        float north = -rotation[5];
        float up = -rotation[8];
        float heading = (float) Math.toDegrees(Math.atan2(east, north));
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, up))));
        if (Float.isNaN(yawOffset)) {
            yawOffset = sight.getYaw() - heading;
        } else {
            // Unwrap across +-180 so the eased sight does not spin the long way round.
            heading += 360f * Math.round((lastHeading - heading) / 360f);
        }
        lastHeading = heading;
        sight.setYaw(heading + yawOffset);
        sight.setPitch(pitch);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing to do.
    }

    private void register() {
        if (!registered) {
            registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void unregister() {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }
}
