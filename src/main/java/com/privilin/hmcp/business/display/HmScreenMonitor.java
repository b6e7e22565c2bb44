/*
 * Holds a single flag fixed at construction, which isEnable reports unchanged.
 */
package com.privilin.hmcp.business.display;

/**
 * The cloud-driven screen orientation: while it is enabled the instance's screen decides the
 * orientation, and the keyboard does not rotate the view.
 */
public class HmScreenMonitor {
    public static final String TAG = "HmScreenMonitor";
    /**
     * Final, so a change of mode needs a new instance.
     */
    private final boolean mEnable;

    /** enable: the session follows the instance's screen orientation. */
    public HmScreenMonitor(boolean enable) {
        mEnable = enable;
    }

    public boolean isEnable() {
        return mEnable;
    }
}
