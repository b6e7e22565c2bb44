/*
 * Adds only a held options object to the base signal client; the URI and the connection event go
 * straight to the base constructor.
 */
package com.privilin.hmcp.rtc.widgets.beans;

import android.content.Context;

import org.webrtc.haima.WebSocketSignalClient;

/**
 * The signalling client that the view hands the WebRTC adapter for the signal v2 server.
 */
public class RtcWebSocketClient extends WebSocketSignalClient {

    /**
     * Declares no fields or methods.
     */
    public static class RtcWebSocketConnectOptions {
    }

    public final RtcWebSocketConnectOptions options;

    public RtcWebSocketClient(Context context, String uri, RtcWebSocketConnectOptions options,
                              IWebSocketConnectionEvent event) {
        super(context, uri, event);
        this.options = options;
    }
}
