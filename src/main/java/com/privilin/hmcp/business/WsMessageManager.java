/*
 * Delivers each message through one self-rescheduling attempt. sendWsMessage adds the attempt to a
 * pending list and runs it at once. Each failed connection check reposts it on the main-thread
 * handler, and either the send or the final failure takes it out of the list again.
 * stopRetrySendWsMessage cancels every attempt still waiting on the handler.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.beans.BaseWsMessage;
import com.privilin.hmcp.enums.WsMessageType;
import com.privilin.hmcp.listeners.OnSendWsMessageListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends ws messages on the instance ws-server link: the message's JSON as text, or its UTF-8 bytes
 * as binary. While the link is down it tries again every RETRY_INTERVAL, and after MAX_TRIES the
 * listener hears sendWsMessageFail. Runs on the main thread.
 */
public class WsMessageManager {
    static final long RETRY_INTERVAL = 1000;
    static final int MAX_TRIES = 5;

    private final IWebSocket mWebSocket;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Attempts that have neither sent nor given up; stopRetrySendWsMessage uses it to remove their
     * posted callbacks from mHandler.
     */
    private final List<Runnable> mRetries = new ArrayList<>();

    public WsMessageManager(Context context, IWebSocket webSocket) {
        mWebSocket = webSocket;
    }

    public void sendWsMessage(final BaseWsMessage message, final WsMessageType type, final OnSendWsMessageListener listener) {
        Runnable attempt = new Runnable() {
            // Counts the runs of this one attempt. The first, inline run counts as try 1, so with
            // MAX_TRIES 5 the failure comes on the fifth check, about four seconds after the call.
            int tries;

            @Override
            public void run() {
                tries++;
                if (mWebSocket.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER)) {
                    mRetries.remove(this);
                    String text = JSON.toJSONString(message);
                    if (type == WsMessageType.BINARY) {
                        mWebSocket.sendBinaryMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER,
                                text.getBytes(StandardCharsets.UTF_8));
                    } else {
                        mWebSocket.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, text);
                    }
                } else if (tries < MAX_TRIES) {
                    mHandler.postDelayed(this, RETRY_INTERVAL);
                } else {
                    mRetries.remove(this);
                    if (listener != null) {
                        listener.sendWsMessageFail("wsServer is not connect after " + tries + " tries");
                    }
                }
            }
        };
        // Added before the first run, so a send on that very run, which removes it, leaves the
        // list balanced.
        mRetries.add(attempt);
        // The first try runs on the caller's thread, not through the handler.
        attempt.run();
    }

    public void stopRetrySendWsMessage() {
        for (Runnable retry : mRetries) {
            mHandler.removeCallbacks(retry);
        }
        mRetries.clear();
    }
}
