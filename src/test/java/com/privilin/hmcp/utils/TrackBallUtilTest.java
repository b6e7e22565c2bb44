/*
 * Checks that TrackBallUtil tells points inside the unit circle from points outside it, and that
 * it pulls an outside point back onto the circle, returning the coordinates as strings.
 */
package com.privilin.hmcp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackBallUtilTest {

    @Test
    public void aStickBeyondTheCircleComesBackOntoIt() {
        assertTrue(TrackBallUtil.isInUnitCircle(0.5f, -0.5f));
        assertFalse(TrackBallUtil.isInUnitCircle(1f, 1f));
        String[] onCircle = TrackBallUtil.scaleToUnitCircle(-1f, 0.75f);
        // The point (-1, 0.75) has length 1.25, so dividing both coordinates by 1.25 gives (-0.8,
        // 0.6).
        assertArrayEquals(new float[]{-0.8f, 0.6f},
                new float[]{Float.parseFloat(onCircle[0]), Float.parseFloat(onCircle[1])}, 1e-6f);
    }
}
