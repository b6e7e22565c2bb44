// Stand-in for the WebRTC adapter's (org.webrtc.haima) decode and render callbacks, which HmRtcAdapter calls on
// the main thread.
package org.webrtc.haima;

public interface HmPlayerCallback {
    void onIDRArrived(long timeMs);

    void onIDRDecoded(long timeMs);

    void onIDRReadyToRender(long timeMs);

    void onIDRRendered(long timeMs);

    void onFps(int fps);

    void onBitrate(long bitrate);

    void onFrameDecode(int average);

    void onFrameResolution(long width, long height);

    void onDelayInfoNeedSend(HmFrameDelayInfo info);
}
