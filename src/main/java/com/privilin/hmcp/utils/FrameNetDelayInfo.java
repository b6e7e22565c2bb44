/*
 * Process-wide holder of the clock difference: one eagerly built instance with one volatile field,
 * so a value written on the measuring thread is seen by every reading thread without locks.
 */
package com.privilin.hmcp.utils;

/**
 * The measured difference between this device's clock and the instance's, in ms; 0 until measured.
 */
public class FrameNetDelayInfo {
    private static final FrameNetDelayInfo INSTANCE = new FrameNetDelayInfo();
    private volatile long mClockDiffTime;

    public static FrameNetDelayInfo getInstance() {
        return INSTANCE;
    }

    public long getClockDiffTime() {
        return mClockDiffTime;
    }

    /** Set by the clock-diff measurement of the instance link. */
    public void setClockDiffTime(long clockDiffTime) {
        mClockDiffTime = clockDiffTime;
    }
}
