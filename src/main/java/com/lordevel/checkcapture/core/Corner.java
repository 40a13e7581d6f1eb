/*
 * Image point with a usable flag; a point built with a negative coordinate starts unusable.
 */
package com.lordevel.checkcapture.core;

import org.opencv.core.Point;

/**
 * Corner is a point which also knows if it's usable
 */
public class Corner extends Point {
    private boolean isGood;
    public Corner() {
        super(0, 0);
        isGood = false;
    }
    public Corner(Point p) {
        super(p.x, p.y);
        isGood = p.x >= 0 && p.y >= 0;
    }
    public boolean isGood() {
        return isGood;
    }
    public void setGood(boolean good) {
        isGood  = good;
    }
    /**
     * Compares coordinates only and ignores the flag.
     */
    public boolean equals(Corner other) {
        return x == other.x && y == other.y;
    }
    public boolean separated(Corner other) {
        double xDiff = Math.abs(x - other.x);
        double yDiff = Math.abs(y - other.y);
        // Corners count as separated when they differ by more than 10 on either axis.
        return xDiff > 10 || yDiff > 10;
    }
}
