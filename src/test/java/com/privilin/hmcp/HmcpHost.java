/*
 * Gives SDK tests an app around the SDK. playBundle() builds the play parameters, and initSdk()
 * runs HmcpManager.init and waits for its callback. App builds an Activity with a video view and
 * records every player and UI callback as a prefixed string in heard. Link records a WebSocket
 * handler's callbacks in events. runUntil() is the common wait: it idles the main looper and polls
 * a condition in real time.
 */
package com.privilin.hmcp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import android.app.Activity;
import android.os.Bundle;

import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.HmcpUIListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.rtc.widgets.RtcVideoView;
import com.privilin.hmcp.widgets.AbsIjkVideoView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInputDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** The app's part in the SDK's tests: runs the main looper as an app's would and hears the SDK. */
public final class HmcpHost {

    /** The bundle an app gives play(bundle). */
    public static Bundle playBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("appName", "com.example.game");
        bundle.putInt("appId", 1001);
        bundle.putString("appChannel", "channel1");
        bundle.putString("cToken", "token-1");
        bundle.putSerializable("orientation", ScreenOrientation.LANDSCAPE);
        bundle.putLong("playTime", 600000L);
        bundle.putInt("priority", 0);
        bundle.putString("extraId", "extra-1");
        return bundle;
    }

    /** Initialises the SDK as an app does, against the SaaS server at Constants.SAAS_URL; says whether it succeeded. */
    public static boolean initSdk() throws InterruptedException {
        // Stays empty until a callback appends to it, so its length tells whether init has
        // answered.
        StringBuilder result = new StringBuilder();
        HmcpManager.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication(), new OnInitCallBackListener() {
            @Override
            public void success() {
                result.append("success");
            }

            @Override
            public void fail(String reason) {
                result.append("fail ").append(reason);
            }
        });
        // A timeout gives false at once. Otherwise only an exact "success" counts; a fail callback
        // leaves "fail " plus the reason.
        return runUntil(() -> result.length() > 0, 10000) && "success".equals(result.toString());
    }

    /** An app: an Activity that shows a video view (an RtcVideoView unless given) and hears it; play(bundle) then play(). */
    public static class App implements HmcpPlayerListener {
        public final List<String> heard = new CopyOnWriteArrayList<>();
        /**
         * Field initialisers run before the constructor body, so the activity is already created,
         * started and resumed when the view is built from it.
         */
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        public final AbsIjkVideoView view;

        public App() {
            this(RtcVideoView::new);
        }

        public App(Function<Activity, AbsIjkVideoView> newView) {
            // The view is made with the activity and set as its content, then gets the user, the
            // player listener and ui.
            view = newView.apply(activity);
            activity.setContentView(view);
            UserInfo user = new UserInfo();
            user.userId = "user-1";
            view.setUserInfo(user);
            view.setHmcpPlayerListener(this);
            // ui is declared further down, but all field initialisers run before the constructor
            // body, so it is already set here.
            view.setUIListener(ui);
        }

        public void play(Bundle bundle) {
            view.play(bundle);
            view.play();
        }

        public boolean heard(String prefix) {
            return anyStartsWith(heard, prefix);
        }

        /** Presses each key given by its code and releases each given by its negated code, in turn. */
        public void keys(int... codes) {
            for (int code : codes) {
                // A positive code is a press and a negative one a release: keys(29, -29) sends
                // down then up for key 29. A zero counts as a release of key 0.
                KeyEvent event = new KeyEvent(code > 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, Math.abs(code));
                if (code > 0) {
                    view.onKeyDown(code, event);
                } else {
                    view.onKeyUp(-code, event);
                }
            }
        }

        /** Moves a gamepad's left stick to each x in turn, with y 0. */
        public void leftStick(float... xs) {
            for (float x : xs) {
                long now = SystemClock.uptimeMillis();
                // A move at (x, 0) with meta state 0. It is marked as joystick input and given a
                // device named gamepad before the view sees it.
                MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 0f, 0);
                stick.setSource(InputDevice.SOURCE_JOYSTICK);
                shadowOf(stick).setDevice(ShadowInputDevice.makeInputDeviceNamed("gamepad"));
                view.onGenericMotionEvent(stick);
            }
        }

        @Override
        public void onPlayStatus(int type, long value, String extra) {
            // Each entry starts with a fixed word so heard(prefix) can pick it out; extra is not
            // recorded.
            heard.add("playStatus " + type + " " + value);
        }

        @Override
        public void onSceneChanged(String sceneMessage) {
            heard.add("scene " + sceneMessage);
        }

        @Override
        public void onMessage(Message message) {
            // Only the message's payload is recorded.
            heard.add("message " + message.payload);
        }

        @Override
        public void onAccProxyConnectStateChange(int state) {
            heard.add("accProxy " + state);
        }

        @Override
        public void onSwitchConnectionCallback(int oldType, int newType) {
            heard.add("switchConnection " + oldType + " " + newType);
        }

        @Override
        public void onPlayerError(String code, String msg) {
            heard.add("error " + code + " " + msg);
        }

        @Override
        public void onSuccess() {
            heard.add("success");
        }

        @Override
        public void onInputMessage(String msg) {
            heard.add("input " + msg);
        }

        @Override
        public void onInputDevice(int device, int operationType) {
            heard.add("inputDevice " + device + " " + operationType);
        }

        /** The app's UI listener: statuses, cloud-service states and the scenes it is given as well. */
        public final HmcpUIListener ui = new HmcpUIListener() {
            @Override
            public void onSceneChanged(String sceneMessage) {
                heard.add("ui scene " + sceneMessage);
            }

            @Override
            public void HmcpPlayerStatus(String data) {
                heard.add("status " + data);
            }

            @Override
            public void CloudServiceState(int state) {
                heard.add("cloudService " + state);
            }
        };
    }

    /** Runs the main looper until done holds or millis have passed; says whether it holds. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Wall-clock deadline. Each pass idles the main looper, tests done, and only then checks
        // the time. So done is tested at least once even for millis 0, and once more after the
        // deadline passes. Passes are 20 ms apart, so millis 100 gives about five passes.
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

    static boolean anyStartsWith(List<String> events, String prefix) {
        // False for an empty list; otherwise a linear scan over the entries.
        return events.stream().anyMatch(event -> event.startsWith(prefix));
    }

    /** A link's handler that writes down what it hears: "connect", "text:...", "disconnect:code", ... */
    public static class Link implements WebSocketManager.SimpleInstanceConnectionHandler {
        /**
         * Copy-on-write, so a test may read it while callbacks keep adding.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(byte[] data, boolean isBinary) {
            // Only the frame's length is kept, for example "binary:12".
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
            // Only the code is kept; reason and wasConnected are dropped.
            events.add("disconnect:" + code);
        }

        @Override
        public void onFirstDiffClockSuccess(long clockDiff) {
            // heard("clockDiff") does not match this entry, since it starts with firstClockDiff.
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
            return anyStartsWith(events, prefix);
        }
    }
}
