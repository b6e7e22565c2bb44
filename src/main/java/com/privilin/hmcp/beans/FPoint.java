/*
 * A mutable touch point; the no-argument constructor gives (0, 0), and ts starts at 0 with either
 * constructor.
 */
package com.privilin.hmcp.beans;

/**
 * A touch point in stream coordinates, with its time in ms since the input link's base time.
 */
public class FPoint {
    public float x;
    public float y;
    public long ts;

    public FPoint() {
    }

    public FPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
