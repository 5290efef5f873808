package com.jalnevo.util;

/**
 * A 2D vector (e.g. a normalised image position).
 */
public class Vector2 {
    private final double x;
    private final double y;

    public Vector2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
