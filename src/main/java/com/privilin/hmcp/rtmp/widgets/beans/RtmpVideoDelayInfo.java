/*
 * Wraps the native player's FrameDelayInfo as a VideoDelayInfo and derives netDelay from it once,
 * when the object is built.
 */
package com.privilin.hmcp.rtmp.widgets.beans;

import com.privilin.hmcp.beans.FrameDelayInfo;
import com.privilin.hmcp.beans.VideoDelayInfo;

/**
 * The delay report of an rtmp stream: the native player's frame delay info, whose answer time is the
 * network delay, with the frame rate, bit rate and decode type that the view measured.
 */
public class RtmpVideoDelayInfo extends VideoDelayInfo {
    public final FrameDelayInfo frameDelayInfo;
    private int decodeType;

    public RtmpVideoDelayInfo(FrameDelayInfo frameDelayInfo) {
        this.frameDelayInfo = frameDelayInfo;
        if (frameDelayInfo != null) {
            // Receive time minus send time, floored at 0. Sent at 1000 and received at 1040 gives
            // 40, and a receive time earlier than the send time gives 0. A null record leaves
            // VideoDelayInfo's own netDelay as it is.
            netDelay = (int) Math.max(0, frameDelayInfo.receiveTimeMs - frameDelayInfo.sendTimeMs);
        }
    }

    public int getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(int decodeType) {
        this.decodeType = decodeType;
    }
}
