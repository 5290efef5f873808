package com.jalnevo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The matrix maths CoordinateUtil and the little planet rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class Matrix3Test {

    @Test
    public void transposedTiltUndoesTheTilt() {
        // ImageUtility inverts the tilt with transpose().
        Matrix3 tilt = CoordinateUtil.getTiltMatrix(30, -20);
        Vector2 tilted = CoordinateUtil.getSourcePositionForTilt(new Vector2(0.3, 0.4), tilt);
        Vector2 back = CoordinateUtil.getSourcePositionForTilt(tilted, tilt.transpose());
        assertEquals(0.3, back.getX(), 1e-5);
        assertEquals(0.4, back.getY(), 1e-5);
    }

    @Test
    public void multipliesRowsByColumns() {
        Matrix3 m = new Matrix3(1, 2, 3, 4, 5, 6, 7, 8, 9);
        Vector3 v = m.multi(new Matrix3(0, 0, 1, 0, 1, 0, 1, 0, 0)).multi(new Vector3(1, 0, 0));
        // The second matrix swaps x and z, so the first column of the product is m's third.
        assertEquals(3, v.getX(), 0);
        assertEquals(6, v.getY(), 0);
        assertEquals(9, v.getZ(), 0);
    }
}
