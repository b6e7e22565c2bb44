/*
 * Drives a CountDownTimer of 1000 ms with 300 ms ticks on Robolectric's main looper, advancing the
 * clock by hand. Each run records the remaining time of every onTick and the onFinish call, in
 * order. The tests check the tick schedule, the finish at the deadline, and that cancel stops both
 * ticks and finish.
 */
package com.privilin.hmcp.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerTest {
    /**
     * Ticks add Long values and the finish adds a String, so this one list records the exact order
     * of all calls.
     */
    private final List<Object> calls = new ArrayList<>();
    private final CountDownTimer timer = new CountDownTimer(1000, 300) {
        @Override
        public void onTick(long millisUntilFinished) {
            calls.add(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            calls.add("finish");
        }
    };

    @Test
    public void ticksEveryIntervalThenFinishes() {
        // start() returns the timer itself.
        assertSame(timer, timer.start());
        // Runs the first tick that start posts, reporting 1000 ms remaining, before any time
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        // Ticks run at 0, 300, 600 and 900 ms, leaving 1000, 700, 400 and 100 ms. With only 100 ms
        // left, no further tick comes before the deadline.
        assertEquals(List.of(1000L, 700L, 400L, 100L), calls);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // One more millisecond reaches 1000 ms, so onFinish runs, with no tick reporting 0.
        assertEquals(List.of(1000L, 700L, 400L, 100L, "finish"), calls);
    }

    @Test
    public void cancelStopsTicksAndFinish() {
        timer.start();
        // The ticks at 0 and 300 ms run, recording 1000 and 700.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        timer.cancel();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Another 2000 ms passes the deadline after cancel, yet nothing more was recorded.
        assertEquals(List.of(1000L, 700L), calls);
    }
}
