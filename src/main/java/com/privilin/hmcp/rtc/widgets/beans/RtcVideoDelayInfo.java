/*
 * The constructor takes a snapshot of the adapter's frame delay info, fixing the network delay,
 * the frame rate and the decode and output rates at creation. Board type, game real fps and the
 * real decode and output rates are set afterwards through setters.
 */
package com.privilin.hmcp.rtc.widgets.beans;

import com.privilin.hmcp.beans.VideoDelayInfo;

import org.webrtc.haima.HmFrameDelayInfo;

/**
 * The delay report of a WebRTC stream, from the adapter's frame delay info: the network delay is
 * the frame's time from capture on the instance to arrival here, less the clock difference
 * between the two.
 */
public class RtcVideoDelayInfo extends VideoDelayInfo {
    /**
     * Fixed at construction and only carried by this class.
     */
    public final boolean isReport;
    private String boardType;
    private int gameRealFps;
    private final int frameRateDecode;
    private final int frameRateOutput;
    private int realFrameRateDecode;
    private int realFrameRateOutput;

    public RtcVideoDelayInfo(HmFrameDelayInfo info, int clockDiffUse, boolean isReport) {
        this.isReport = isReport;
        // Example: capture 1000, receive 1080 and a clock difference of 30 give 50. A difference
        // over 80 would make it negative, so it is held at 0, and the cast to int follows the
        // clamp.
        netDelay = (int) Math.max(0, info.getReceiveTimeMs() - info.getCaptureTimeMs() - clockDiffUse);
        videoFps = info.getFramesPerSecond();
        frameRateDecode = info.getFrameRateDecode();
        frameRateOutput = info.getFrameRateOutput();
    }

    public String getBoardType() {
        return boardType;
    }

    public void setBoardType(String boardType) {
        this.boardType = boardType;
    }

    public int getGameRealFps() {
        return gameRealFps;
    }

    public void setGameRealFps(int gameRealFps) {
        this.gameRealFps = gameRealFps;
    }

    public int getFrameRateDecode() {
        return frameRateDecode;
    }

    public int getFrameRateOutput() {
        return frameRateOutput;
    }

    public int getRealFrameRateDecode() {
        return realFrameRateDecode;
    }

    public void setRealFrameRateDecode(int realFrameRateDecode) {
        this.realFrameRateDecode = realFrameRateDecode;
    }

    public int getRealFrameRateOutput() {
        return realFrameRateOutput;
    }

    public void setRealFrameRateOutput(int realFrameRateOutput) {
        this.realFrameRateOutput = realFrameRateOutput;
    }
}
