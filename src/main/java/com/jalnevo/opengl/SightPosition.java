package com.jalnevo.opengl;

import android.opengl.Matrix;

/**
 * The viewer's camera at the centre of the sphere. The setters move a target; every frame
 * updateCameraAngleAndPosition() eases the drawn sight toward it and applyFling() keeps turning it
 * while a fling lasts. Angles are in degrees: the field of view, the yaw (positive turns right)
 * and the pitch (positive looks up).
 */
public class SightPosition {

    public static final float DEFAULT_ANGLE = 120f;
    public static final float MIN_ANGLE = 30f;
    public static final float MAX_ANGLE = 150f;
    public static final float MAX_PITCH = 90f;

    /** Share of the remaining distance the drawn sight covers per frame. */
    private static final float EASING = 0.3f;
    /** Below this difference the drawn sight snaps to the target. */
    private static final float SNAP = 0.01f;
    /** Fling speed kept per frame. */
    private static final float FLING_DECAY = 0.92f;
    /** Below this speed (degrees per frame) a fling stops. */
    private static final float FLING_STOP = 0.02f;

    private float angle = DEFAULT_ANGLE;
    private float yaw = 0f;
    private float pitch = 0f;
    private float currentAngle = DEFAULT_ANGLE;
    private float currentYaw = 0f;
    private float currentPitch = 0f;
    private float flingYaw = 0f;
    private float flingPitch = 0f;

    /** The target field of view. */
    public float getAngle() {
        return angle;
    }

    /** Set the field of view, clamped to MIN_ANGLE..MAX_ANGLE. */
    public void setAngle(float angle) {
        this.angle = Math.max(MIN_ANGLE, Math.min(MAX_ANGLE, angle));
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /** Set the pitch, clamped at the poles (-90..90). */
    public void setPitch(float pitch) {
        this.pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch));
    }

    /** Go back to the default angle, straight ahead; the drawn sight eases there. */
    public void reset() {
        setAngle(DEFAULT_ANGLE);
        setYaw(0f);
        setPitch(0f);
    }

    /**
     * Start a fling; applyFling() then turns the sight by these speeds, decaying each frame.
     *
     * @param yawSpeed   degrees per frame added to the yaw
     * @param pitchSpeed degrees per frame added to the pitch
     */
    public void startFling(float yawSpeed, float pitchSpeed) {
        flingYaw = yawSpeed;
        flingPitch = pitchSpeed;
    }

    /** Turn the sight by the fling speed and decay it; called once per frame. */
    public void applyFling() {
        if (flingYaw == 0f && flingPitch == 0f) {
            return;
        }
        setYaw(yaw + flingYaw);
        setPitch(pitch + flingPitch);
        flingYaw *= FLING_DECAY;
        flingPitch *= FLING_DECAY;
        if (Math.abs(flingYaw) < FLING_STOP && Math.abs(flingPitch) < FLING_STOP) {
            stopFling();
        }
    }

    public void stopFling() {
        flingYaw = 0f;
        flingPitch = 0f;
    }

    /** Ease the drawn angle, yaw and pitch toward the targets; called once per frame. */
    public void updateCameraAngleAndPosition() {
        currentAngle = ease(currentAngle, angle);
        currentYaw = ease(currentYaw, yaw);
        currentPitch = ease(currentPitch, pitch);
    }

    /**
     * A copy of this sight turned by the given yaw, for the second pane.
     *
     * @param degrees yaw added to the copy
     */
    public SightPosition getAnotherSight(float degrees) {
        SightPosition another = new SightPosition();
        another.angle = angle;
        another.pitch = pitch;
        another.yaw = yaw + degrees;
        another.currentAngle = currentAngle;
        another.currentPitch = currentPitch;
        another.currentYaw = currentYaw + degrees;
        return another;
    }

    /**
     * Fill the view matrix of the drawn sight: the pitch applied after the yaw.
     *
     * @param matrix 4x4 column-major matrix to fill
     */
    public void fillSight(float[] matrix) {
        Matrix.setIdentityM(matrix, 0);
        Matrix.rotateM(matrix, 0, -currentPitch, 1f, 0f, 0f);
        Matrix.rotateM(matrix, 0, currentYaw, 0f, 1f, 0f);
    }

    /**
     * Fill the projection. The angle spans frameSize pixels vertically (the portrait height), so
     * a landscape screen or a pane keeps the same scale and shows less height; frameSize 0 lets the
     * angle span the given height. For example angle 90 over frameSize 1920 gives a vertical field
     * of 2 * atan(1080 / 1920) = 58.7 degrees at height 1080.
     *
     * @param matrix    4x4 column-major matrix to fill
     * @param frameSize pixels the angle spans, or 0
     * @param width     viewport width
     * @param height    viewport height
     * @param near      near clip distance
     * @param far       far clip distance
     */
    public void fillPerspective(float[] matrix, int frameSize, int width, int height, float near, float far) {
        float fovy = currentAngle;
        if (frameSize > 0 && height > 0) {
            double half = Math.tan(Math.toRadians(currentAngle / 2)) * height / frameSize;
            fovy = (float) Math.toDegrees(2 * Math.atan(half));
        }
        float aspect = (width > 0 && height > 0) ? (float) width / height : 1f;
        Matrix.perspectiveM(matrix, 0, fovy, aspect, near, far);
    }

    private static float ease(float current, float target) {
        float diff = target - current;
        return Math.abs(diff) < SNAP ? target : current + diff * EASING;
    }
}
