/*
 * Wraps one OkHttp WebSocket, whose connect starts in the constructor. Every OkHttp callback is
 * filtered through two volatile flags: mOpen turns true when the handshake completes, and mClosed
 * marks the end from either side. Once mClosed is set, no open, message or loss callback reaches
 * the listener any more. Sending works only while the link is open and not closed. All connections
 * share one client with a 10 s connect timeout and no read timeout, so a quiet link is never
 * dropped just for silence.
 */
package com.privilin.hmcp.websocket;

import com.privilin.hmcp.utils.LogUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * One WebSocket link (OkHttp). Its listener hears the link open, its messages and its loss on
 * OkHttp's thread; a link that close() ended reports nothing more.
 */
public class WebSocketConnection {
    public static String TAG = "WebSocketConnection";
    /**
     * In OkHttp, a read timeout of 0 means no timeout. A single shared client lets all links reuse
     * its thread pool and connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS).build();

    public interface Listener {
        void onOpen();

        void onText(String text);

        void onBinary(byte[] data);

        /** The remote end closed the link or it failed; wasOpen tells a lost link from a failed connect. */
        void onLost(int code, String reason, boolean wasOpen);
    }

    private final String mUrl;
    private final WebSocket mSocket;
    private volatile boolean mOpen;
    private volatile boolean mClosed;

    public WebSocketConnection(String url, final Listener listener) {
        mUrl = url;
        mSocket = CLIENT.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // A close() that lands before the handshake completes leaves mOpen false and keeps
                // the listener silent.
                if (!mClosed) {
                    mOpen = true;
                    listener.onOpen();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (!mClosed) {
                    listener.onText(text);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (!mClosed) {
                    listener.onBinary(bytes.toByteArray());
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the remote close frame with the same code and reason so the closing
                // handshake completes, then reports the loss once.
                webSocket.close(code, reason);
                lost(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A failure without an HTTP response reports the code -1. String.valueOf turns a
                // null exception message into the text "null" rather than passing null on.
                lost(response != null ? response.code() : -1, String.valueOf(t.getMessage()));
            }

            private void lost(int code, String reason) {
                // wasOpen is read before mOpen is cleared. So a failed connect reports false and a
                // dropped link reports true.
                boolean wasOpen = mOpen;
                mOpen = false;
                // onClosing and onFailure can both run for one link. mClosed lets only the first
                // of them reach onLost, and a close() from this side suppresses both.
                if (!mClosed) {
                    mClosed = true;
                    LogUtils.e(TAG, "lost " + mUrl + " " + code + ":" + reason);
                    listener.onLost(code, reason, wasOpen);
                }
            }
        });
    }

    public boolean isConnected() {
        return mOpen && !mClosed;
    }

    public boolean sendText(String text) {
        // The check short-circuits, so nothing is queued unless the link is connected. send itself
        // returns false when OkHttp refuses to queue the text.
        return isConnected() && mSocket.send(text);
    }

    public boolean sendBinary(byte[] data) {
        return isConnected() && mSocket.send(ByteString.of(data));
    }

    /** Closes the link from this side; its listener hears nothing more. */
    public void close() {
        // The flags are set before the close call, so any callback racing in on OkHttp's thread is
        // dropped.
        mClosed = true;
        mOpen = false;
        // close returns false when a close has already started or the socket is gone. cancel then
        // drops the link at once.
        if (!mSocket.close(1000, "closed by client")) {
            mSocket.cancel();
        }
    }
}
