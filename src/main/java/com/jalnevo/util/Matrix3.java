/*
 * Holds a 3x3 matrix of doubles row by row and computes products and the transpose, each returned
 * as a new matrix or vector so the receiver is never changed. Both matrix results are built
 * through the private constructor and then filled entry by entry.
 */
package com.jalnevo.util;

/**
 * A 3x3 matrix, given row by row.
 */
public class Matrix3 {
    /** m[row][column] */
    private final double[][] m = new double[3][3];

    public Matrix3(double m00, double m01, double m02,
                   double m10, double m11, double m12,
                   double m20, double m21, double m22) {
        m[0][0] = m00; m[0][1] = m01; m[0][2] = m02;
        m[1][0] = m10; m[1][1] = m11; m[1][2] = m12;
        m[2][0] = m20; m[2][1] = m21; m[2][2] = m22;
    }

    /**
     * Leaves all nine entries zero, which is harmless because multi and transpose overwrite every
     * entry of the result they create here.
     */
    private Matrix3() {
    }

    /**
     * @return this × other
     */
    public Matrix3 multi(Matrix3 other) {
        Matrix3 result = new Matrix3();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Entry (r, c) is row r of this dotted with column c of other, e.g. row (1, 2, 0)
                // with column (3, 4, 5) gives 1*3 + 2*4 + 0*5 = 11.
                result.m[r][c] = m[r][0] * other.m[0][c] + m[r][1] * other.m[1][c] + m[r][2] * other.m[2][c];
            }
        }
        return result;
    }

    /**
     * @return this × v (v as a column vector)
     */
    public Vector3 multi(Vector3 v) {
        return new Vector3(
                m[0][0] * v.getX() + m[0][1] * v.getY() + m[0][2] * v.getZ(),
                m[1][0] * v.getX() + m[1][1] * v.getY() + m[1][2] * v.getZ(),
                m[2][0] * v.getX() + m[2][1] * v.getY() + m[2][2] * v.getZ());
    }

    public Matrix3 transpose() {
        Matrix3 result = new Matrix3();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Reading m[c][r] turns each row of this into the matching column of the result.
                result.m[r][c] = m[c][r];
            }
        }
        return result;
    }
}
