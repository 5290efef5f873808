package com.jalnevo;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.jalnevo.opengl.SightPosition;

/**
 * Drag and flick listener: a drag turns the sight, a flick starts a fling on it. Both move the
 * sight by the field of view per gesture modifier pixels, so a drag along the whole display
 * diagonal turns it by one field of view.
 */
class SphereGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final float FRAMES_PER_SECOND = 60f;   // fling speeds come in pixels per second

    private final SightPosition sight;
    private float gestureModifier = 1000f;

    /**
     * Constructor
     *
     * @param sight the sight to turn
     */
    SphereGestureListener(SightPosition sight) {
        this.sight = sight;
    }

    /**
     * Set the pixels that turn the sight by one field of view (the display diagonal).
     *
     * @param modifier length in pixels, ignored unless positive
     */
    public void setGestureModifier(float modifier) {
        if (modifier > 0) {
            gestureModifier = modifier;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch catches the sphere and stops a running fling.
        sight.stopFling();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The distances are last minus current position: dragging right (negative x) turns the
        // sight left, dragging down (negative y) looks up, so the picture follows the finger.
        float degreesPerPixel = sight.getAngle() / gestureModifier;
        sight.setYaw(sight.getYaw() + distanceX * degreesPerPixel);
        sight.setPitch(sight.getPitch() - distanceY * degreesPerPixel);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocities point the way the finger moved, the opposite sign of the scroll distances.
        float degreesPerPixel = sight.getAngle() / gestureModifier;
        sight.startFling(-velocityX * degreesPerPixel / FRAMES_PER_SECOND,
                velocityY * degreesPerPixel / FRAMES_PER_SECOND);
        return true;
    }
}
