/*
 * Maps normalized image positions between coordinate systems of a sphere image. It covers an
 * inverse little planet projection, an inverse tilt on the sphere, a tilt matrix from pitch and
 * roll in degrees, and a wrap from a fraction to a pixel index. getAbsolutePosition turns the
 * fractional results of the others into an index within the region.
 */
package com.jalnevo.util;

/**
 * 座標系の変換に関するユーティリティクラスです。<br>
 * 本クラスでは処理の都合上、以下の定義を用いている点にご注意ください。<br>
 * x(2次元座標) : xがその次元でもつ領域を定義域とするものとします。<br>
 * つまり、>0, <b>未満</b>の値となります。<br>
 */
public class CoordinateUtil {
    /**
     * ある相対座標に対する、singularityIndexによって歪められる前の絶対座標を逆算します。<br>
     * @param dstPosition 変換先の2次元相対座標(正規化座標)
     * @param singularityIndex リトルプラネットエフェクトの特異点。
     * @return 変換する前のソース座標（正規化座標）
     */
    public static Vector2 getSourcePositionForLittlePlanet(Vector2 dstPosition, float singularityIndex) {
        // After centering on 0.5 and scaling, the destination center maps to r = 0. A negative
        // index flips both axes, which turns phi by half a turn.
        double x = (dstPosition.getX() - 0.5) * singularityIndex;
        double y = (dstPosition.getY() - 0.5) * singularityIndex;
        double r = StrictMath.sqrt(StrictMath.pow(x, 2.) + StrictMath.pow(y, 2.));
        double phi = StrictMath.atan2(x, y);

        // theta falls from pi at r = 0 toward 0 as r grows, so the center lands on v = 0 and
        // distant points approach 1. Example with index -2.9 and dst (1, 0.5): x = -1.45 and r =
        // 1.45, so theta ≈ 1.207 and v ≈ 0.616, while phi = -0.25 wraps to 0.75.
        double theta = 2. * StrictMath.atan2(1., r);
        phi /= 2. * StrictMath.PI;
        phi -= StrictMath.floor(phi);

        theta = 1. - (theta / StrictMath.PI);
        return new Vector2(phi, theta);
    }

    /**
     * ある相対座標に対する、tiltをかけたあとの座標を逆算します。<br>
     * @param position 変換先の2次元相対座標
     * @param tiltRotationMatrix 変換を適用するマトリックス
     * @return 変換する前のソース座標
     */
    public static Vector2 getSourcePositionForTilt(Vector2 position, Matrix3 tiltRotationMatrix) {
        // 正距円筒図法座標系にcos/sin変換する
        // 座標系の0~1のsphereにそって立体にしていく
        double u = position.getX();
        double v = 1. - position.getY();

        // theta is latitude in [-pi/2, pi/2] and phi is longitude. With an identity matrix the
        // method returns its input: (0.25, 0.5) becomes the vector (0, 0, 1) and maps back to
        // (0.25, 0.5).
        double theta = (StrictMath.PI * v) - (StrictMath.PI / 2.);
        double phi = 2. * StrictMath.PI * u;

        Vector3 sphere = new Vector3(
                StrictMath.cos(theta) * StrictMath.cos(phi),
                StrictMath.sin(theta),
                StrictMath.cos(theta) * StrictMath.sin(phi));

        Vector3 sphereCopy = tiltRotationMatrix.multi(sphere);
        theta = StrictMath.asin(sphereCopy.getY());
        phi = StrictMath.atan2(sphereCopy.getZ(), sphereCopy.getX());

        // atan2 gives phi in (-pi, pi], so the returned x can be negative; getAbsolutePosition
        // wraps it.
        return new Vector2(phi / (2 * StrictMath.PI), 0.5 - (theta / StrictMath.PI));
    }

    /**
     * Pitch/Rollからtiltでかけるべきマトリックスを作成します。<br>
     * gammaは利用しません。<br>
     * @param pitch ピッチ角（度）
     * @param roll  ロール角（度）
     * @return 単位ベクトルに変換するためのマトリックス
     */
    public static Matrix3 getTiltMatrix(double pitch, double roll) {
        float cosPitch = (float) StrictMath.cos(StrictMath.PI * pitch / 180.);
        float sinPitch = (float) StrictMath.sin(StrictMath.PI * pitch / 180.);
        float cosRoll  = (float) StrictMath.cos(StrictMath.PI * roll / 180.);
        float sinRoll  = (float)StrictMath.sin(StrictMath.PI * roll / 180.);

        // mRotPitch and mRotPitch2 are transposes of each other: quarter turns about Y placed on
        // both sides of the pitch and roll rotations.
        Matrix3 mRotPitch = new Matrix3(
                0.f, 0.f, -1.f,     0.f, 1.f, 0.f,      1.f, 0.f, 0.f);
        Matrix3 mRotPitch2 = new Matrix3(
                0.f, 0.f, 1.f,      0.f, 1.f, 0.f,      -1.f, 0.f, 0.f);
        Matrix3 mRotPitchCpy = new Matrix3(
                1.f, 0.f, 0.f,      0.f, cosPitch, -sinPitch,        0.f, sinPitch, cosPitch);
        Matrix3 mRotRoll = new Matrix3(
                cosRoll, sinRoll,  0.f,                -sinRoll, cosRoll, 0.f,       0.f, 0.f, 1.f);

        return mRotPitch.multi(mRotPitchCpy).multi(mRotRoll).multi(mRotPitch2);
    }

    /**
     * 比率表記された座標値を絶対値座標に変換します。
     * @param target 指定された相対座標
     * @param lengthRegion この座標が属する領域
     * @return 変換された絶対座標
     */
    public static int getAbsolutePosition(double target, int lengthRegion) {
        // Example: target -0.25 with region 400 rounds to -100 and wraps to 300, and target 1.0
        // gives 0. A region of 0 throws ArithmeticException from the remainder.
        int pos = (int) StrictMath.round(target * lengthRegion);
        int mod = pos % lengthRegion;
        if (mod < 0) {
            mod = mod + StrictMath.abs(lengthRegion);
        }
        return mod;
    }

}
