/*
 * Static bridge from the native player to Java. The playing view registers its two listeners with
 * setListeners, and the native side calls the static on... methods, which forward to whichever
 * listeners are set at that moment. All state is static and volatile, so only one view's listeners
 * are served at a time, and a later setListeners replaces the earlier pair.
 */
package com.privilin.hmcp.utils;

import com.privilin.hmcp.beans.FrameDelayInfo;

/**
 * The native player's calls back into Java ("C calls Java"): its statistics and frame delays go to
 * the listeners of the view that plays, which registers them when its player starts.
 */
public class CcallJava {
    private static volatile OnFrameDelayListener sFrameDelayListener;
    private static volatile RtmpOnFrameDelayListener sRtmpListener;
    private static volatile FrameDelayInfo sFrameDelayInfoNow;

    /** A player's statistics (type 0 bit rate with the frame size, 1 frame rate, 2 decode time) and frame delays. */
    public interface OnFrameDelayListener {
        void notifyStasticInfo(int type, long value, String extralValue);

        void onFrameDelay(int totalBytes, int height, int width, float delay);

        void reportFrameDelayInfo(String frameDelayInfo);
    }

    /** The RTMP view's frame delay records. */
    public interface RtmpOnFrameDelayListener {
        void notifyRtmpFrameDelayInfo(FrameDelayInfo frameDelayInfo);
    }

    /** The playing view's listeners; null clears one. */
    public static void setListeners(OnFrameDelayListener frameDelayListener, RtmpOnFrameDelayListener rtmpListener) {
        sFrameDelayListener = frameDelayListener;
        sRtmpListener = rtmpListener;
    }

    /** From the native player: one statistic of the last period. */
    public static void onStasticInfo(int type, long value, String extra) {
        // Read once into a local, so a setListeners(null) on another thread between the check and
        // the call cannot cause a NullPointerException.
        OnFrameDelayListener listener = sFrameDelayListener;
        if (listener != null) {
            listener.notifyStasticInfo(type, value, extra);
        }
    }

    /** From the native player: the delay record of the frame now shown. */
    public static void onFrameDelayInfo(FrameDelayInfo info) {
        // Stored before the listener check, so the current record can still be read through
        // getFrameDelayInfoNow while no RTMP listener is set.
        sFrameDelayInfoNow = info;
        RtmpOnFrameDelayListener listener = sRtmpListener;
        if (listener != null) {
            listener.notifyRtmpFrameDelayInfo(info);
        }
    }

    /** The delay record of the frame now shown; null before the first. */
    public FrameDelayInfo getFrameDelayInfoNow() {
        // Every instance returns the same static record, whichever listener was set when it
        // arrived.
        return sFrameDelayInfoNow;
    }
}
