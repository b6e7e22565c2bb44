/*
 * An immutable pair of timestamps; receiveTimeMs minus sendTimeMs gives the round trip, e.g. 1050
 * - 1000 = 50 ms.
 */
package com.privilin.hmcp.beans;

/**
 * A frame delay record of the native rtmp player, from CcallJava: when the player sent its request
 * for the stream and when the answer came, both on this device's clock, in ms.
 */
public class FrameDelayInfo {
    public final long sendTimeMs;
    public final long receiveTimeMs;

    public FrameDelayInfo(long sendTimeMs, long receiveTimeMs) {
        this.sendTimeMs = sendTimeMs;
        this.receiveTimeMs = receiveTimeMs;
    }
}
