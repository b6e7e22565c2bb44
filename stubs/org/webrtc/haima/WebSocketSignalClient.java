// Stand-in for the WebRTC adapter's (org.webrtc.haima) WebSocket signalling client for the signal v2 server, on
// OkHttp's WebSocket. Its events come on OkHttp's threads; HmRtcAdapter moves them to the main thread.
package org.webrtc.haima;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocketSignalClient {
    private static final OkHttpClient HTTP = new OkHttpClient();

    public interface IWebSocketSignalClientCallback {
        WebSocketSignalClient onCreateWebSocketClient(Context context, String webSocketURI,
                                                      IWebSocketConnectionEvent listener);

        void onReleaseWebSocketClient(WebSocketSignalClient client);
    }

    public interface IWebSocketConnectionEvent {
        // The times the upgrade request went out and its answer came back (ms, wall clock).
        void onOpen(long requestSentAtMs, long responseReceivedAtMs);

        void onMessage(String text);

        void onMessage(byte[] bytes);

        void onClosed(String reason);

        void onFailure(String error);
    }

    private final String uri;
    private final IWebSocketConnectionEvent event;
    private WebSocket socket;

    public WebSocketSignalClient(Context context, String uri, IWebSocketConnectionEvent event) {
        this.uri = uri;
        this.event = event;
    }

    void connect(long timeoutMs) {
        OkHttpClient http = timeoutMs > 0 ? HTTP.newBuilder().connectTimeout(timeoutMs, TimeUnit.MILLISECONDS).build() : HTTP;
        socket = http.newWebSocket(new Request.Builder().url(uri).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                event.onOpen(response.sentRequestAtMillis(), response.receivedResponseAtMillis());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                event.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                event.onMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                event.onClosed(code + " " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                event.onFailure(String.valueOf(t));
            }
        });
    }

    boolean send(String text) {
        return socket != null && socket.send(text);
    }

    void close() {
        if (socket != null) {
            socket.close(1000, "disconnect");
        }
    }
}
