// Stand-in for the WebRTC adapter's (org.webrtc.haima) socket.io signalling client: only its options.
// HmRtcAdapter uses the timeout (ms) to connect; it does not reconnect.
package org.webrtc.haima;

public class SocketIORTCClient {

    public static class HmSocketIOOptions {
        public long timeout;
        public long reconnectionDelayMax;
        public int reconnectionAttempts;
    }
}
