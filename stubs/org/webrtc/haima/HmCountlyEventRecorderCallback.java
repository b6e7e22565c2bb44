// Stand-in for the WebRTC adapter's (org.webrtc.haima) analytics hook, through which it records its events.
package org.webrtc.haima;

public interface HmCountlyEventRecorderCallback {
    void recordCountlyEvent(String key, String segmentation, long count);
}
