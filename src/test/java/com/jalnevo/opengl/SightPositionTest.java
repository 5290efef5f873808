/*
 * Checks SightPosition's limits, its eased view matrix, its perspective and its fling. The view
 * matrix only moves partway toward a new yaw or pitch on each updateCameraAngleAndPosition call,
 * so settle() makes 100 calls before a direction is checked. look() multiplies a world direction
 * by the fillSight matrix to find where it appears in view space.
 */
package com.jalnevo.opengl;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SightPositionTest {

    private static final float DELTA = 1e-3f;

    @Test
    public void clampsAngleAndPitchButNotYaw() {
        SightPosition sight = new SightPosition();
        // A new sight starts at an angle of 120, and reset() returns to 120 with a pitch of 0.
        assertEquals(120f, sight.getAngle(), 0f);
        sight.setAngle(5f);
        assertEquals(SightPosition.MIN_ANGLE, sight.getAngle(), 0f);
        sight.setAngle(500f);
        assertEquals(SightPosition.MAX_ANGLE, sight.getAngle(), 0f);
        sight.setPitch(135f);
        assertEquals(90f, sight.getPitch(), 0f);
        sight.setPitch(-100f);
        assertEquals(-90f, sight.getPitch(), 0f);
        sight.setYaw(400f);
        // Yaw is stored as given, with no wrap into 0–360.
        assertEquals(400f, sight.getYaw(), 0f);
        sight.reset();
        assertEquals(120f, sight.getAngle(), 0f);
        assertEquals(0f, sight.getPitch(), 0f);
    }

    @Test
    public void viewMatrixEasesTowardTheTarget() {
        SightPosition sight = new SightPosition();
        sight.setYaw(90f);
        // A single update, checked before settling, shows that the matrix does not jump straight
        // to the target.
        sight.updateCameraAngleAndPosition();
        // Halfway there, the right (+x) is not yet straight ahead (-z).
        float[] ahead = look(sight, 1f, 0f, 0f);
        assertTrue(ahead[2] > -0.99f);
        settle(sight);
        assertDirection(look(sight, 1f, 0f, 0f), 0f, 0f, -1f);

        // Looking up by 90 degrees brings the zenith ahead; the second pane looks backward.
        sight.setYaw(0f);
        sight.setPitch(90f);
        settle(sight);
        assertDirection(look(sight, 0f, 1f, 0f), 0f, 0f, -1f);
        sight.setPitch(0f);
        settle(sight);
        // The second sight, turned by 180, shows +z ahead, while the original sight's yaw stays at
        // 0.
        assertDirection(look(sight.getAnotherSight(180f), 0f, 0f, 1f), 0f, 0f, -1f);
        assertEquals(0f, sight.getYaw(), 0f);
    }

    @Test
    public void perspectiveKeepsTheScaleOfTheFrame() {
        SightPosition sight = new SightPosition();
        sight.setAngle(90f);
        settle(sight);
        float[] m = new float[16];
        sight.fillPerspective(m, 0, 100, 100, 0.1f, 100f);
        assertEquals(1f, m[5], DELTA);          // 1 / tan(45)
        assertEquals(1f, m[0], DELTA);
        // A landscape screen whose height is half the portrait frame shows half the tangent.
        sight.fillPerspective(m, 200, 200, 100, 0.1f, 100f);
        assertEquals(2f, m[5], DELTA);
        // m[0] is m[5] divided by the aspect, so 2 / 2 gives 1.
        assertEquals(1f, m[0], DELTA);          // aspect 2
    }

    @Test
    public void flingDecaysUntilItStops() {
        SightPosition sight = new SightPosition();
        sight.startFling(10f, -1f);
        // The first step moves by the full velocity, 10 in yaw and -1 in pitch.
        sight.applyFling();
        assertEquals(10f, sight.getYaw(), DELTA);
        assertEquals(-1f, sight.getPitch(), DELTA);
        sight.applyFling();
        // The second step adds 10 × 0.92 = 9.2.
        assertEquals(19.2f, sight.getYaw(), DELTA);
        for (int i = 0; i < 500; i++) {
            sight.applyFling();
        }
        float stopped = sight.getYaw();
        assertEquals(125f, stopped, 0.5f);      // 10 / (1 - 0.92)
        sight.applyFling();
        // Once the fling has stopped, further steps leave yaw unchanged.
        assertEquals(stopped, sight.getYaw(), 0f);

        sight.startFling(5f, 0f);
        sight.stopFling();
        // stopFling() before any step means the new fling never moves the sight.
        sight.applyFling();
        assertEquals(stopped, sight.getYaw(), 0f);
    }

    private static void settle(SightPosition sight) {
        for (int i = 0; i < 100; i++) {
            sight.updateCameraAngleAndPosition();
        }
    }

    /** Where a world direction lands in view space. */
    private static float[] look(SightPosition sight, float x, float y, float z) {
        float[] m = new float[16];
        sight.fillSight(m);
        float[] out = new float[4];
        // A w of 0 makes this a direction, so any translation in the view matrix is ignored.
        Matrix.multiplyMV(out, 0, m, 0, new float[]{x, y, z, 0f}, 0);
        return out;
    }

    private static void assertDirection(float[] v, float x, float y, float z) {
        assertEquals(x, v[0], DELTA);
        assertEquals(y, v[1], DELTA);
        assertEquals(z, v[2], DELTA);
    }
}
