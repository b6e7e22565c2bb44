/*
 * Delivers app messages with retries until the server acks them. sendMessage builds the frame,
 * registers a Pending under a fresh mid and fires its first send. Each Pending then reschedules
 * itself on the main-looper Handler until one of two things removes it from the map:
 * removeSendMessage when the ack arrives, or its own give-up path. stopRetrySendMessage drops
 * every outstanding message at once and tells no listener.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnSendMessageListener;
import com.privilin.hmcp.utils.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the app's messages to the cloud app over the access link, one frame {type, ack, payload}
 * each (type 1 normal, 3 system; ack 1 asks for an ack; the payload carries mid, cid, uid,
 * message and messageType). A message is sent again every RESEND_INTERVAL until the server's ack
 * frame, which carries its mid, comes back through removeSendMessage, and given up after
 * MAX_SEND_TIMES sends. A message sent without a listener of its own that is given up reaches the
 * app's player listener as the error ERROR_NOT_ACKED. Runs on the main thread.
 */
public class MessageManager {
    private static final String TAG = "MessageManager";
    public static final String ERROR_NOT_ACKED = "100099005";
    static final long RESEND_INTERVAL = 3000;
    static final int MAX_SEND_TIMES = 3;

    private final IWebSocket mWebSocket;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Outstanding messages, keyed by mid. An entry stays until it is acked, given up or cleared,
     * and the LinkedHashMap keeps send order when the map is iterated.
     */
    private final Map<String, Pending> mPending = new LinkedHashMap<>();
    private HmcpPlayerListener mPlayerListener;

    private class Pending implements Runnable {
        final String mid;
        final String frame;
        final String message;
        final OnSendMessageListener listener;
        /**
         * Number of frames already sent for this message; it is 0 before the first run.
         */
        int sends;

        Pending(String mid, String frame, String message, OnSendMessageListener listener) {
            this.mid = mid;
            this.frame = frame;
            this.message = message;
            this.listener = listener;
        }

        @Override
        public void run() {
            // With MAX_SEND_TIMES 3 the frame goes out 0, 3000 and 6000 ms after sendMessage. The
            // fourth run, at 9000 ms, gives up, so a message waits about 9 s for its ack.
            if (sends >= MAX_SEND_TIMES) {
                mPending.remove(mid);
                LogUtils.e(TAG, "no ack for " + mid + " after " + sends + " sends");
                if (listener != null) {
                    listener.result(false, "no ack after " + sends + " sends");
                } else if (mPlayerListener != null) {
                    mPlayerListener.onPlayerError(ERROR_NOT_ACKED, "no ack for \"" + message + "\" after " + sends + " sends");
                }
                return;
            }
            sends++;
            mWebSocket.sendTextMessage(WebSocketManager.WebSocketType.TYPE_ACCESS, frame);
            // The next run is queued whether or not this send went out. The interface sends
            // nothing on a link that is down, so a send during an outage still uses up one of the
            // tries.
            mHandler.postDelayed(this, RESEND_INTERVAL);
        }
    }

    public MessageManager(Context context, IWebSocket webSocket) {
        mWebSocket = webSocket;
    }

    public void setHmcpPlayerListener(HmcpPlayerListener listener) {
        mPlayerListener = listener;
    }

    public void sendMessage(String message, String cloudId, String uid, MessageType type, OnSendMessageListener listener) {
        // A random UUID per call gives each message its own key. Sending the same text twice
        // therefore creates two independent pending entries.
        String mid = UUID.randomUUID().toString();
        JSONObject payload = new JSONObject();
        payload.put("mid", mid);
        payload.put("cid", cloudId);
        payload.put("uid", uid);
        payload.put("message", message);
        payload.put("messageType", type.name());
        Message frame = new Message();
        // Every type other than SYSTEM goes out as a normal frame (1).
        frame.type = type == MessageType.SYSTEM ? 3 : 1;
        frame.ack = 1;
        frame.payload = payload.toJSONString();
        Pending pending = new Pending(mid, JSON.toJSONString(frame), message, listener);
        mPending.put(mid, pending);
        // run() sends the first frame at once, on the caller's thread. The later resends run on
        // the main looper.
        pending.run();
    }

    /** The server acked message: its pending send ends and its listener hears success. */
    public void removeSendMessage(boolean success, Message message) {
        String mid;
        try {
            // A null or non-JSON payload throws and is only logged. A payload without mid gives
            // null, which matches no entry below.
            mid = JSON.parseObject(message.payload).getString("mid");
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "ack without mid: " + message.payload);
            return;
        }
        Pending pending = mPending.remove(mid);
        // An ack for a mid that was already acked, given up or cleared is ignored, so a duplicate
        // ack never reaches the listener twice.
        if (pending == null) {
            return;
        }
        // Removing the queued run stops both the remaining resends and the give-up path.
        mHandler.removeCallbacks(pending);
        if (pending.listener != null) {
            // The listener gets the text that was sent, not the ack's payload.
            pending.listener.result(success, pending.message);
        }
    }

    public void stopRetrySendMessage() {
        // The queued runs are removed before the map is cleared. A run left queued would keep
        // resending, because run() never checks the map.
        for (Pending pending : mPending.values()) {
            mHandler.removeCallbacks(pending);
        }
        mPending.clear();
    }
}
