package com.privilin.hmcp.utils;

/**
 * The native player's calls back into Java: its statistics and frame delays.
 */
public class CcallJava {

    /** A player's statistics (type 0 bit rate with the frame size, 1 frame rate, 2 decode time) and frame delays. */
    public interface OnFrameDelayListener {
        void notifyStasticInfo(int type, long value, String extralValue);

        void onFrameDelay(int totalBytes, int height, int width, float delay);

        void reportFrameDelayInfo(String frameDelayInfo);
    }
}
