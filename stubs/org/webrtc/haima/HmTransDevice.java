// Stand-in for the WebRTC adapter's (org.webrtc.haima) transport device, a text channel to the instance beside the
// stream: here text over HmRtcAdapter's signalling connection. Its observer hears onOpen when the device is enabled
// on a live connection, the server's text in onMessage, and onClose when the connection ends.
package org.webrtc.haima;

public class HmTransDevice {

    public enum DeviceName {
        PRIVILIN_TRANS_INPUT
    }

    public interface Observer {
        void onOpen();

        void onClose();

        void onMessage(byte[] data, boolean isBinary);
    }

    final Observer observer;
    private final HmRtcAdapter adapter;
    volatile boolean open;

    HmTransDevice(HmRtcAdapter adapter, Observer observer) {
        this.adapter = adapter;
        this.observer = observer;
    }

    // flag 0 asks for reliable delivery, which a WebSocket always gives. False while the device is not open.
    public boolean sendText(String text, int flag) {
        return open && adapter.sendText(text);
    }
}
