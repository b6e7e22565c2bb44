// Stand-in for the WebRTC adapter's (org.webrtc.haima) operation delay listener: the ms from an input sent to the
// instance to its answer.
package org.webrtc.haima;

public interface IOperationDelayEvent {
    void onOperationDelayCallback(long value);
}
