/*
 * Holds one delay report that is mostly read. Subclasses write netDelay straight into the
 * protected field, while the frame rate and bit rate also have public setters.
 */
package com.privilin.hmcp.beans;

/**
 * A video delay report: the network delay in ms, the video frame rate and the bit rate.
 * RtcVideoDelayInfo and RtmpVideoDelayInfo fill it from their player.
 */
public class VideoDelayInfo {
    /**
     * Milliseconds; it has no public setter, so only subclasses or this package assign it.
     */
    protected int netDelay;
    protected float videoFps;
    protected long bitRate;

    public int getNetDelay() {
        return netDelay;
    }

    public float getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(float videoFps) {
        this.videoFps = videoFps;
    }

    public long getBitRate() {
        return bitRate;
    }

    public void setBitRate(long bitRate) {
        this.bitRate = bitRate;
    }
}
