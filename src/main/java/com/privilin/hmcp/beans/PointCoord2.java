/*
 * One step of a gesture, with a toString for logs; keyType defaults to 0, so an unset step reads
 * as a lift.
 */
package com.privilin.hmcp.beans;

/**
 * One point of a multi-point gesture: where, how long to take in ms, and what to do there
 * (0 lift, 1 press and drag, 2 tap, 3 drag and tap).
 */
public class PointCoord2 {
    public float x;
    public float y;
    public int runTime;
    public int keyType;

    @Override
    public String toString() {
        return "PointCoord2{x=" + x + ", y=" + y + ", runTime=" + runTime + ", keyType=" + keyType + "}";
    }
}
