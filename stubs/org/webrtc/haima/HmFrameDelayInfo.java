// Stand-in for the WebRTC adapter's (org.webrtc.haima) frame statistics, which HmRtcAdapter fills for its stream:
// a frame's capture (on the instance) and receive times, the frame rates and the codec.
package org.webrtc.haima;

public class HmFrameDelayInfo {
    private final long captureTimeMs;
    private final long receiveTimeMs;
    private final float framesPerSecond;
    private final int frameRateDecode;
    private final int frameRateOutput;
    private final String codecName;
    private final String codecImplementationName;

    HmFrameDelayInfo(long captureTimeMs, long receiveTimeMs, float framesPerSecond, int frameRateDecode,
                     int frameRateOutput, String codecName, String codecImplementationName) {
        this.captureTimeMs = captureTimeMs;
        this.receiveTimeMs = receiveTimeMs;
        this.framesPerSecond = framesPerSecond;
        this.frameRateDecode = frameRateDecode;
        this.frameRateOutput = frameRateOutput;
        this.codecName = codecName;
        this.codecImplementationName = codecImplementationName;
    }

    public long getCaptureTimeMs() {
        return captureTimeMs;
    }

    public long getReceiveTimeMs() {
        return receiveTimeMs;
    }

    public float getFramesPerSecond() {
        return framesPerSecond;
    }

    public int getFrameRateDecode() {
        return frameRateDecode;
    }

    public int getFrameRateOutput() {
        return frameRateOutput;
    }

    public String getCodecName() {
        return codecName;
    }

    public String getCodecImplementationName() {
        return codecImplementationName;
    }

    @Override
    public String toString() {
        return "HmFrameDelayInfo{captureTimeMs=" + captureTimeMs + ", receiveTimeMs=" + receiveTimeMs
                + ", fps=" + framesPerSecond + ", decode=" + frameRateDecode + ", output=" + frameRateOutput
                + ", codec=" + codecName + "/" + codecImplementationName + "}";
    }
}
