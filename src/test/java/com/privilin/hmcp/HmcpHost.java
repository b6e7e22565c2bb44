package com.privilin.hmcp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privilin.hmcp.business.WebSocketManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The app's part in the SDK's tests: runs the main looper as an app's would and hears the SDK. */
public final class HmcpHost {

    /** Runs the main looper until done holds or millis have passed; says whether it holds. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** A link's handler that writes down what it hears: "connect", "text:...", "disconnect:code", ... */
    public static class Link implements WebSocketManager.SimpleInstanceConnectionHandler {
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(byte[] data, boolean isBinary) {
            events.add("binary:" + data.length);
        }

        @Override
        public void onTextMessage(String message) {
            events.add("text:" + message);
        }

        @Override
        public void onConnect(boolean isReconnect) {
            events.add("connect");
        }

        @Override
        public void onDisconnect(int code, String reason, boolean wasConnected) {
            events.add("disconnect:" + code);
        }

        @Override
        public void onFirstDiffClockSuccess(long clockDiff) {
            events.add("firstClockDiff");
        }

        @Override
        public void onClockDiffChange(long clockDiff, int rtt) {
            events.add("clockDiff");
        }

        @Override
        public void onHeartBeatSuccess() {
            events.add("heartbeat");
        }

        public boolean heard(String prefix) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
