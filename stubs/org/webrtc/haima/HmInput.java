// Stand-in for the WebRTC adapter's (org.webrtc.haima) data-channel input device: here text over HmRtcAdapter's
// signalling connection.
package org.webrtc.haima;

public class HmInput {
    private final HmRtcAdapter adapter;

    HmInput(HmRtcAdapter adapter) {
        this.adapter = adapter;
    }

    public void send(String data, boolean reliable) {
        adapter.sendText(data);
    }
}
