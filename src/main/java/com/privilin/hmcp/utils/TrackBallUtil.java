/*
 * Checks a stick deflection against the unit circle, and projects one onto the circle along its
 * own direction.
 */
package com.privilin.hmcp.utils;

/**
 * A stick's deflection (x, y, each -1..1 from the gamepad's square range) held to the unit circle,
 * so a mapped stick never moves its touch point beyond its radius.
 */
public class TrackBallUtil {

    /** Whether (x, y) lies within the unit circle. */
    public static boolean isInUnitCircle(float x, float y) {
        // Compares the squared length with 1, so no square root is needed. For example, (1, 1)
        // gives 2 and lies outside, while (0.6, 0.8) gives exactly 1 and lies inside.
        return x * x + y * y <= 1f;
    }

    /** (x, y) moved along its direction onto the unit circle, as the two numbers' text. */
    public static String[] scaleToUnitCircle(float x, float y) {
        float length = (float) Math.sqrt(x * x + y * y);
        // Dividing both parts by the length keeps the direction. For example, (1, 1) has length
        // about 1.414 and becomes about ("0.70710677", "0.70710677").
        return new String[]{String.valueOf(x / length), String.valueOf(y / length)};
    }
}
