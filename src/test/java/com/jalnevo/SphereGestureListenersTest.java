/*
 * Turns gestures into changes of a SightPosition. The first test calls SphereGestureListener's
 * scroll, fling and down methods directly with a 1200 px modifier and checks the yaw and pitch.
 * The second feeds two-finger events to a real ScaleGestureDetector wired to
 * SphereScaleGestureListener and checks the view angle against the span.
 */
package com.jalnevo;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.jalnevo.opengl.SightPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SphereGestureListenersTest {

    @Test
    public void dragTurnsTheSightAndFlickFlingsIt() {
        SightPosition sight = new SightPosition();
        SphereGestureListener listener = new SphereGestureListener(sight);
        listener.setGestureModifier(1200f);   // 120 degrees per 1200 px: 0.1 degree per pixel
        // One event serves as both arguments, since only the distances and velocities are under
        // test.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);

        // Finger moved 100 px right and 50 px up: the sight turns left and looks down.
        listener.onScroll(e, e, -100f, 50f);
        assertEquals(-10f, sight.getYaw(), 1e-4f);
        assertEquals(-5f, sight.getPitch(), 1e-4f);

        // A flick right at 600 px/s turns 1 degree left per frame at first.
        listener.onFling(e, e, 600f, 0f);
        // One fling step moves the yaw from -10 to -11.
        sight.applyFling();
        assertEquals(-11f, sight.getYaw(), 1e-4f);
        // A new touch stops the fling, so the next step leaves the yaw at -11.
        listener.onDown(e);
        sight.applyFling();
        assertEquals(-11f, sight.getYaw(), 1e-4f);
    }

    @Test
    public void pinchChangesTheAngleByTheSpan() {
        SightPosition sight = new SightPosition();
        ScaleGestureDetector detector = new ScaleGestureDetector(RuntimeEnvironment.getApplication(),
                new SphereScaleGestureListener(sight));
        long down = SystemClock.uptimeMillis();
        detector.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100f));
        // The pointer index shift marks the second finger as the pointer going down.
        detector.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 400f));
        // The scale starts at span 350; spreading on to 400 lowers the angle by 50 / 5.
        detector.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 75f, 425f));
        // Every y is 500, so the span is the x distance: 425 - 75 = 350, then 450 - 50 = 400.
        detector.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 50f, 450f));
        assertEquals(110f, sight.getAngle(), 0.01f);
        // Pinching back to 300 raises it by 20.
        detector.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 100f, 400f));
        assertEquals(130f, sight.getAngle(), 0.01f);
    }

    /**
     * Each pointer's id equals its index, and all sit at y = 500 with full pressure, so only the x
     * values set the span.
     */
    private static MotionEvent event(long down, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500f;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
