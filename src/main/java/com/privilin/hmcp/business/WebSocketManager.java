/*
 * Owns one WebSocketConnection per WebSocketType and routes each connection's events through a
 * Link. The Link posts every event to the main-looper Handler, which then looks up the handler and
 * observers of that type. connect replaces any existing link of the type and registers its
 * handler. disconnect removes the link and handler before closing, which is how a deliberate close
 * ends up reaching nobody. Two self-rescheduling loops ride on the links: the access heartbeat,
 * started when the access link opens, and ping2, started by sendPing2. Both end on their own once
 * their link is no longer connected. State shared between the connection threads and the main
 * thread is guarded by the manager's monitor.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.countly.CountlyUtil;
import com.privilin.hmcp.utils.FrameNetDelayInfo;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.websocket.WebSocketConnection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's four links, one WebSocketConnection each. Every handler and observer call runs on the
 * main thread. A link closed here never reports onDisconnect; one the remote end closes, or that
 * fails, does. The access link sends "ping" every HEARTBEAT_INTERVAL and hears "pong"; sendPing2
 * measures the clock difference to the instance over the input link ("ping2:&lt;ms&gt;" answered by
 * "pong2:&lt;ms&gt;,&lt;server ms&gt;,...", which goes no further than the clock callbacks).
 */
public class WebSocketManager implements IWebSocket {
    private static final String TAG = "WebSocketManager";
    /**
     * Period of the access ping. It is also the grace window that isPingPongNormal allows an
     * unanswered ping.
     */
    static final long HEARTBEAT_INTERVAL = 5000;
    static final long PING2_INTERVAL = 60000;

    public enum WebSocketType {
        TYPE_ACCESS, TYPE_INSTANCE, TYPE_INSTANCE_WS_SERVER, TYPE_TRANSFER
    }

    public interface SimpleInstanceConnectionHandler {
        void onMessage(byte[] data, boolean isBinary);

        void onTextMessage(String message);

        void onConnect(boolean isReconnect);

        void onDisconnect(int code, String reason, boolean wasConnected);

        /** The first clock difference measured by ping2, on the instance input link; nothing by default. */
        default void onFirstDiffClockSuccess(long clockDiff) {
        }

        /** Each clock difference measured by ping2, with its round trip, on the instance input link; nothing by default. */
        default void onClockDiffChange(long clockDiff, int rtt) {
        }

        /** A heartbeat of the access link was answered; nothing by default. */
        default void onHeartBeatSuccess() {
        }
    }

    /**
     * All event delivery and both timer loops run on this main-looper Handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one connection per type. The value marks the current link, and listeners()
     * compares against it to drop events from links that were replaced.
     */
    private final Map<WebSocketType, WebSocketConnection> mLinks = new EnumMap<>(WebSocketType.class);
    private final Map<WebSocketType, SimpleInstanceConnectionHandler> mHandlers = new EnumMap<>(WebSocketType.class);
    /**
     * Nothing in this class removes an observer, so observers stay in place across connect and
     * disconnect of their type.
     */
    private final Map<WebSocketType, List<SimpleInstanceConnectionHandler>> mObservers = new EnumMap<>(WebSocketType.class);
    /**
     * Types that have opened at least once since this manager was created. onOpen uses it to tell
     * a first connect from a reconnect, and disconnect does not clear it.
     */
    private final Set<WebSocketType> mEverConnected = EnumSet.noneOf(WebSocketType.class);
    private CloudPlayInfo mCloudPlayInfo;
    /**
     * Times of the last ping sent and the last pong heard, both on the elapsedRealtime clock. Both
     * are reset to 0 when the access link opens.
     */
    private long mPingSentAt;
    private long mPongAt;
    /**
     * Set by the first pong2 and never cleared here, so onFirstDiffClockSuccess fires once per
     * manager, not once per link.
     */
    private boolean mClockDiffMeasured;

    private final Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            // Once the access link is down the loop ends by itself, with no send and no repost.
            // The next open of the access link restarts it.
            if (isConnect(WebSocketType.TYPE_ACCESS)) {
                mPingSentAt = SystemClock.elapsedRealtime();
                sendTextMessage(WebSocketType.TYPE_ACCESS, "ping");
                mHandler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        }
    };

    private final Runnable mPing2 = new Runnable() {
        @Override
        public void run() {
            // Repeats every 60 s while the input link is up. A lost link ends the loop until
            // sendPing2 is called again.
            if (isConnect(WebSocketType.TYPE_INSTANCE)) {
                // Sends wall-clock time, because clockDiff compares it with the instance's clock
                // in pong2.
                sendTextMessage(WebSocketType.TYPE_INSTANCE, "ping2:" + System.currentTimeMillis());
                mHandler.postDelayed(this, PING2_INTERVAL);
            }
        }
    };

    public WebSocketManager(Context context) {
    }

    public void setCloudPlayInfo(CloudPlayInfo cloudPlayInfo) {
        mCloudPlayInfo = cloudPlayInfo;
    }

    /** Whether the access link is up and its last heartbeat was answered in time. */
    public boolean isPingPongNormal() {
        // The link is healthy when the pong came at or after the latest ping, or when that ping is
        // still under 5000 ms old. For example, a ping sent at 10000 with no pong reads normal at
        // 14000 and not normal at 15000. Right after open both times are 0, so it reads normal.
        return isConnect(WebSocketType.TYPE_ACCESS)
                && (mPongAt >= mPingSentAt || SystemClock.elapsedRealtime() - mPingSentAt < HEARTBEAT_INTERVAL);
    }

    /** Starts the ping2 exchange on the instance input link; it repeats while the link is up. */
    public void sendPing2() {
        // The queued run is removed first so that repeated calls never start parallel loops. The
        // first ping2 goes out right away, on the caller's thread.
        mHandler.removeCallbacks(mPing2);
        mPing2.run();
    }

    @Override
    public synchronized boolean isConnect(WebSocketType type) {
        WebSocketConnection link = mLinks.get(type);
        return link != null && link.isConnected();
    }

    @Override
    public synchronized void sendTextMessage(WebSocketType type, String message) {
        WebSocketConnection link = mLinks.get(type);
        // A missing link, or false from sendText, drops the message with a log entry. Nothing is
        // queued for later.
        if (link == null || !link.sendText(message)) {
            LogUtils.e(TAG, type + " is not connected, text dropped");
        }
    }

    @Override
    public synchronized void sendBinaryMessage(WebSocketType type, byte[] message) {
        WebSocketConnection link = mLinks.get(type);
        if (link == null || !link.sendBinary(message)) {
            LogUtils.e(TAG, type + " is not connected, binary dropped");
        }
    }

    @Override
    public void connect2Access(String accessUrl, SimpleInstanceConnectionHandler handler) {
        connect(WebSocketType.TYPE_ACCESS, accessUrl, handler);
    }

    @Override
    public void connect2Instance(String inputUrl, SimpleInstanceConnectionHandler handler) {
        connect(WebSocketType.TYPE_INSTANCE, inputUrl, handler);
    }

    @Override
    public void connect2InstanceWsServer(String screenUrl, SimpleInstanceConnectionHandler handler) {
        connect(WebSocketType.TYPE_INSTANCE_WS_SERVER, screenUrl, handler);
    }

    @Override
    public void connect2Transfer(String screenUrl, SimpleInstanceConnectionHandler handler) {
        if (handler == null) {
            LogUtils.d(TAG, "no transfer handler, transfer link not opened");
            return;
        }
        connect(WebSocketType.TYPE_TRANSFER, screenUrl, handler);
    }

    @Override
    public void disconnect2Access() {
        disconnect(WebSocketType.TYPE_ACCESS);
    }

    @Override
    public void disconnect2Instance() {
        disconnect(WebSocketType.TYPE_INSTANCE);
    }

    @Override
    public void disconnect2InstanceWsServer() {
        disconnect(WebSocketType.TYPE_INSTANCE_WS_SERVER);
    }

    @Override
    public void disconnect2Transfer() {
        disconnect(WebSocketType.TYPE_TRANSFER);
    }

    @Override
    public synchronized void addObserver(WebSocketType type, SimpleInstanceConnectionHandler observer) {
        // A null observer is ignored. Adding the same observer twice makes it hear every event
        // twice.
        if (observer == null) {
            return;
        }
        List<SimpleInstanceConnectionHandler> observers = mObservers.get(type);
        if (observers == null) {
            observers = new ArrayList<>();
            mObservers.put(type, observers);
        }
        observers.add(observer);
    }

    private synchronized void disconnect(WebSocketType type) {
        // The link and handler are removed before close. Any event the closing connection still
        // reports then fails the current-link check in listeners() and reaches no one.
        WebSocketConnection link = mLinks.remove(type);
        mHandlers.remove(type);
        if (link != null) {
            link.close();
        }
    }

    private synchronized void connect(WebSocketType type, String url, SimpleInstanceConnectionHandler handler) {
        // Any existing link of this type is closed silently before the new one takes its place.
        disconnect(type);
        mHandlers.put(type, handler);
        Link link = new Link(type);
        // The Link keeps its own connection so that listeners() can tell whether its events come
        // from the current link of the type.
        link.connection = new WebSocketConnection(url, link);
        mLinks.put(type, link.connection);
    }

    /** The handler first, then the observers of the link, if it is still the current one of its type. */
    private synchronized List<SimpleInstanceConnectionHandler> listeners(WebSocketType type, WebSocketConnection connection) {
        List<SimpleInstanceConnectionHandler> listeners = new ArrayList<>();
        // Events from a link that was replaced or disconnected get an empty list and so reach
        // nobody.
        if (mLinks.get(type) != connection) {
            return listeners;
        }
        if (mHandlers.get(type) != null) {
            listeners.add(mHandlers.get(type));
        }
        if (mObservers.get(type) != null) {
            listeners.addAll(mObservers.get(type));
        }
        return listeners;
    }

    /** Hears one connection on OkHttp's thread and hands each event on on the main thread. */
    private class Link implements WebSocketConnection.Listener {
        final WebSocketType type;
        WebSocketConnection connection;

        Link(WebSocketType type) {
            this.type = type;
        }

        @Override
        public void onOpen() {
            mHandler.post(() -> {
                boolean reconnect;
                synchronized (WebSocketManager.this) {
                    // EnumSet.add returns false when the type was already present, which marks
                    // every open after the first one as a reconnect.
                    reconnect = !mEverConnected.add(type);
                }
                List<SimpleInstanceConnectionHandler> listeners = listeners(type, connection);
                // The heartbeat starts only for a current access link. The times are reset so
                // isPingPongNormal starts out normal, and any queued beat is dropped so that only
                // one loop runs. The first ping goes out HEARTBEAT_INTERVAL after open.
                if (!listeners.isEmpty() && type == WebSocketType.TYPE_ACCESS) {
                    mPingSentAt = mPongAt = 0;
                    mHandler.removeCallbacks(mHeartbeat);
                    mHandler.postDelayed(mHeartbeat, HEARTBEAT_INTERVAL);
                }
                for (SimpleInstanceConnectionHandler h : listeners) {
                    h.onConnect(reconnect);
                }
            });
        }

        @Override
        public void onText(String text) {
            mHandler.post(() -> {
                List<SimpleInstanceConnectionHandler> listeners = listeners(type, connection);
                // Heartbeat answers stop here: handlers hear onHeartBeatSuccess, never the "pong"
                // text. mPongAt is updated even when the link was replaced and the list is empty.
                if (type == WebSocketType.TYPE_ACCESS && "pong".equals(text)) {
                    mPongAt = SystemClock.elapsedRealtime();
                    for (SimpleInstanceConnectionHandler h : listeners) {
                        h.onHeartBeatSuccess();
                    }
                    return;
                }
                // A pong2 on the input link is used up by the clock calculation and never passed
                // on as text.
                if (type == WebSocketType.TYPE_INSTANCE && text.startsWith("pong2:")) {
                    clockDiff(listeners, text);
                    return;
                }
                for (SimpleInstanceConnectionHandler h : listeners) {
                    h.onTextMessage(text);
                }
            });
        }

        @Override
        public void onBinary(byte[] data) {
            mHandler.post(() -> {
                for (SimpleInstanceConnectionHandler h : listeners(type, connection)) {
                    h.onMessage(data, true);
                }
            });
        }

        @Override
        public void onLost(int code, String reason, boolean wasOpen) {
            // Recorded on the connection's thread before the post, for every loss, including
            // losses of links that were already replaced.
            CountlyUtil.recordErrorEvent(type + " lost " + code + ":" + reason
                    + (mCloudPlayInfo != null ? "; status " + mCloudPlayInfo.toStatusCode() : ""));
            mHandler.post(() -> {
                for (SimpleInstanceConnectionHandler h : listeners(type, connection)) {
                    h.onDisconnect(code, reason, wasOpen);
                }
            });
        }
    }

    /**
     * "pong2:sent,serverTime,..." answers the ping2 sent at "sent": the round trip is now - sent, and
     * the instance's clock runs serverTime - (sent + rtt / 2) ahead of this one.
     */
    private void clockDiff(List<SimpleInstanceConnectionHandler> listeners, String pong2) {
        String[] fields = pong2.substring("pong2:".length()).split(",");
        long sent;
        long serverTime;
        // Fields after the second are ignored. Fewer than two fields make fields[1] throw, and
        // that is caught together with the parse errors.
        try {
            sent = Long.parseLong(fields[0].trim());
            serverTime = Long.parseLong(fields[1].trim());
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "bad pong2 " + pong2);
            return;
        }
        // Worked example: sent 1000 and the answer heard at 1100 give an rtt of 100. A serverTime
        // of 5060 then gives a diff of 5060 - (1000 + 50) = 4010 ms.
        long rtt = System.currentTimeMillis() - sent;
        long diff = serverTime - (sent + rtt / 2);
        // The difference is stored in FrameNetDelayInfo before any listener hears it.
        FrameNetDelayInfo.getInstance().setClockDiffTime(diff);
        // Decided before the loop so that every listener of this pong2 sees the same first flag.
        // An empty listener list still uses up the first measurement.
        boolean first = !mClockDiffMeasured;
        mClockDiffMeasured = true;
        for (SimpleInstanceConnectionHandler h : listeners) {
            if (first) {
                h.onFirstDiffClockSuccess(diff);
            }
            h.onClockDiffChange(diff, (int) rtt);
        }
    }
}
