/*
 * Exercises the video view's work after the first frame against the test game server. It covers
 * server pushes, keys, touches and the gamepad, lifecycle, resolution and stream type switches,
 * control by another device, and messaging. setUp leaves every test with a view at status 102
 * whose input and screen sockets are open; tearDown destroys that view and stops the server.
 * Pushed operations are checked through events the app hears, and input by polling what the server
 * got on its input socket. Any second view a test makes is destroyed by that test.
 */
package com.privilin.hmcp.rtc.widgets;

import static com.privilin.hmcp.HmcpHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpHost;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.Control;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.SwitchStreamTypeData;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.enums.WsMessageType;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnEnableHighBitrateListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnRequestKeepAliveListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.rtmp.widgets.RtmpVideoView;
import com.privilin.hmcp.utils.KeyMapUtil;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import game.GameServer;

/** The video views' jobs after the first frame, through RtcVideoView and the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewJobsTest {
    private GameServer server;
    private HmcpHost.App app;

    @Before
    public void setUp() throws Exception {
        // Each test points the static service URL at its own new server.
        server = new GameServer();
        Constants.SAAS_URL = server.url();
        assertTrue(HmcpHost.initSdk());
        app = new HmcpHost.App();
        app.play(HmcpHost.playBundle());
        assertTrue(app.heard.toString(), runUntil(() -> app.heard("status {\"status\":102"), 10000));
        // Both sockets must be open before a test sends input or waits for screen messages.
        assertTrue(runUntil(() -> server.openSockets("input") == 1 && server.openSockets("screen") == 1, 5000));
    }

    @After
    public void tearDown() throws Exception {
        // This runs even when a test has already released the view.
        app.view.onDestroy();
        server.stop();
    }

    /** Pushes the operation and waits until the app heard what starts with expected. */
    private void push(int operation, String payload, String expected) throws Exception {
        // On a timeout, the assertion message names the operation and lists everything heard.
        server.pushOperation(operation, new JSONObject(payload));
        assertTrue(operation + " " + app.heard, runUntil(() -> app.heard(expected), 5000));
    }

    @Test
    public void serverOperationsReachTheApp() throws Exception {
        List<String> keepAlive = new CopyOnWriteArrayList<>();
        app.view.setRequestKeepAliveListener(new OnRequestKeepAliveListener() {
            @Override
            public void onRequestAliveResult(boolean success, String msg) {
                keepAlive.add("request " + success);
            }

            @Override
            public void onStopAliveResult(boolean success, String msg) {
                keepAlive.add("stop " + success + " " + msg);
            }

            @Override
            public void onKeepAliveTimeUp() {
                keepAlive.add("time up");
            }
        });
        // Operations 1 and 6 carry the same payload but give different statuses. One builds its
        // message from time, the other from index and waitTotalNum.
        push(1, "{\"data\":{\"time\":30,\"index\":2,\"waitTotalNum\":5}}",
                "status {\"status\":13,\"data\":\"{\\\"message\\\":\\\"Please wait 30s before playing again\\\"");
        push(6, "{\"data\":{\"time\":30,\"index\":2,\"waitTotalNum\":5}}",
                "status {\"status\":7,\"data\":\"{\\\"message\\\":\\\"You are number 2 of 5 in the queue\\\"");
        push(9, "{}", "status {\"status\":16,\"data\":\"Preparing the game\"}");
        // The data object is passed on as a JSON string inside the status data.
        push(36, "{\"data\":{\"tip\":\"hello\"}}", "status {\"status\":31,\"data\":\"{\\\"tip\\\":\\\"hello\\\"}\"}");
        push(37, "{\"data\":{\"playingTime\":120}}", "status {\"status\":32");
        // ahead is passed through as noInputRemainingTime, along with a message built from it.
        push(40, "{\"data\":{\"ahead\":30}}", "status {\"status\":36,\"data\":\"{\\\"noInputRemainingTime\\\":30,"
                + "\\\"message\\\":\\\"No input for a while: the game stops in 30 seconds\\\"}\"}");
        push(14, "{\"data\":{\"timeStr\":\"10 min\"}}", "status {\"status\":17");
        push(18, "{}", "scene {\"sceneId\":\"game_restart\"");
        // These three are pushed without waiting on a heard event.
        server.pushOperation(41, new JSONObject("{\"data\":{\"flag\":true}}"));
        server.pushOperation(42, new JSONObject());
        server.pushOperation(43, new JSONObject("{\"data\":{\"flag\":false}}"));
        assertTrue(runUntil(() -> keepAlive.size() == 3, 5000));
        // The listener hears request, time up and stop in push order. A stop with flag false
        // reports failure with its message.
        assertEquals(List.of("request true", "time up", "stop false stop keepAlive failed"), keepAlive);
        push(56, "{}", "status {\"status\":37");
        // The payload's errorMsg is renamed errorMessage in the status data.
        push(2, "{\"errorCode\":\"E2\",\"errorMsg\":\"kicked\"}",
                "status {\"status\":11,\"data\":\"{\\\"errorCode\\\":\\\"E2\\\",\\\"errorMessage\\\":\\\"kicked\\\"}\"}");
        // By the end of the pushes, the play has been stopped with the reason no_operation.
        assertTrue(runUntil(() -> app.heard("scene {\"sceneId\":\"stop\",\"extraInfo\":\"{\\\"reason\\\":\\\"no_operation\\\""), 5000));
    }

    /**
     * Polls for up to 5 s for an exact text among the input socket's messages.
     */
    private boolean instanceGot(String text) throws InterruptedException {
        return runUntil(() -> server.received("input").contains(text), 5000);
    }

    @Test
    public void keysTouchesAndTheGamepadReachTheInstance() throws Exception {
        // The meta's key map puts the view in mapping mode: gamepad button A touches its mapped point.
        app.view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        app.view.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // startGamePad goes out first. Then mouse:1 follows the key down and mouse:2 the key up,
        // both at the mapped point.
        assertTrue(server.received("input").toString(), instanceGot("startGamePad:"));
        assertTrue(instanceGot("mouse:1:0.8000,0.7000"));
        assertTrue(instanceGot("mouse:2:0.8000,0.7000"));
        // Fn keys released newest first leave Fn mode, so A presses its own point, not R1's combination.
        app.keys(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, -KeyEvent.KEYCODE_BUTTON_R1,
                -KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A, -KeyEvent.KEYCODE_BUTTON_A);
        // A second press at A's own point shows that A acted alone once the Fn keys were released.
        assertTrue(runUntil(() -> server.received("input").stream().filter("mouse:1:0.8000,0.7000"::equals).count() == 2, 5000));
        // No touch went to 0.5,0.5.
        assertFalse(server.received("input").contains("mouse:1:0.5000,0.5000"));

        // After switching to mode 1, keyboard A goes out as keyDown and keyUp with the code
        // KeyMapUtil gives for it.
        assertTrue(app.view.setButtonMappingMode(1));
        int code = KeyMapUtil.androidKeyCode2PASSKey(KeyEvent.KEYCODE_A);
        app.view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        app.view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertTrue(server.received("input").toString(), instanceGot("keyDown:" + code));
        assertTrue(instanceGot("keyUp:" + code));

        long now = SystemClock.uptimeMillis();
        // A plain touch down and up at (10, 10) gives a mouse:1 and a mouse:2. Their coordinates
        // are not checked.
        app.view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        app.view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0));
        assertTrue(runUntil(() -> server.received("input").stream().anyMatch(text -> text.startsWith("mouse:1:"))
                && server.received("input").stream().anyMatch(text -> text.startsWith("mouse:2:")), 5000));

        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0.5f, 0f, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        // A motion from a joystick source makes the app hear an input device event.
        app.view.onGenericMotionEvent(stick);
        assertTrue(runUntil(() -> app.heard("inputDevice 3 1"), 5000));

        // backToGame sends the startapp command for the bundle's package on the input socket.
        app.view.backToGame();
        assertTrue(instanceGot("udcmd:\"call=startapp&pkgname=com.example.game\""));
    }

    @Test
    public void theLeftStickPressesMovesAndReleasesItsMappedPointInMappingMode() throws Exception {
        app.leftStick(0.5f, 1f, 0f);
        // The stick's steps are timed on the paused main looper. Idling by TRACK_BALL_TASK_TIMER
        // lets the moves and the release go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.TRACK_BALL_TASK_TIMER));
        assertTrue(server.received("input").toString(), instanceGot("mouse:2:0.2000,0.7000"));
        // The mapped point is pressed at 0.20,0.70, moved by 0.05 twice along x, brought back and
        // released, in that exact order.
        assertEquals(List.of("mouse:1:0.2000,0.7000", "mouse:3:0.2500,0.7000", "mouse:3:0.3000,0.7000",
                "mouse:3:0.2000,0.7000", "mouse:2:0.2000,0.7000"), server.received("input").stream()
                .filter(text -> text.startsWith("mouse:")).collect(Collectors.toList()));
        // In portrait the stick's axes turn onto the screen, on the first deflection and while held.
        app.view.setScreenOrientation(ScreenOrientation.PORTRAIT);
        app.leftStick(0.5f, 1f);
        // The same deflection now moves the point along y instead of x.
        assertTrue(instanceGot("mouse:3:0.2000,0.5200"));
    }

    /**
     * Counts heard events with the prefix, so repeated plays reaching status 102 can be told
     * apart.
     */
    private long count(String prefix) {
        return app.heard.stream().filter(event -> event.startsWith(prefix)).count();
    }

    @Test
    public void lifecycleAndControlsFollowTheApp() throws Exception {
        // The screen socket got the landscape orientation.
        assertTrue(server.received("screen").toString(), runUntil(() -> server.received("screen").stream()
                .anyMatch(text -> text.contains("\"screenOrientation\"") && text.contains("\"LANDSCAPE\"")), 5000));
        ((AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.view.turnOffSound();
        assertFalse(app.view.isOnSound());
        app.view.turnOnSound();
        assertTrue(app.view.isOnSound());

        // pauseGame reports its status at once, then the signal socket closes.
        app.view.pauseGame();
        assertTrue(app.heard("status {\"status\":35"));
        assertTrue(runUntil(() -> server.openSockets("signal") == 0, 5000));
        // A restart re-applies for the same cloud service and plays it again.
        app.view.restartGame(0);
        assertTrue(runUntil(() -> count("status {\"status\":102") == 2, 10000));
        // The second cloud service request carries reapply true.
        assertTrue(server.requests("sdk/cloudService").get(1).getBoolean("reapply"));

        // Pausing and stopping closes the signal socket. Coming back through restart, start and
        // resume plays again, so status 102 is heard a third time.
        app.view.onPause();
        app.view.onStop();
        assertTrue(runUntil(() -> server.openSockets("signal") == 0, 5000));
        app.view.onRestart(0);
        app.view.onStart();
        app.view.onResume();
        assertTrue(runUntil(() -> count("status {\"status\":102") == 3, 10000));

        // onExitGame sends the app a message with code 100 and the user id before returning.
        app.view.onExitGame();
        assertTrue(app.heard("message {\"code\":100,\"description\":\"Exit Privilin cloud\",\"uid\":\"user-1\"}"));
        app.view.release();
        // release stops the cloud service and closes the input socket.
        assertTrue(runUntil(() -> server.requests("sdk/stopCloudService").size() == 1 && server.openSockets("input") == 0, 5000));
    }

    @Test
    public void resolutionHighBitrateAndStreamTypeSwitch() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        OnEnableHighBitrateListener highBitrate = new OnEnableHighBitrateListener() {
            @Override
            public void onSuccess() {
                results.add("high bitrate");
            }

            @Override
            public void onFail(String msg) {
                results.add("high bitrate refused " + msg);
            }
        };
        // Takes the second resolution in the list; the server must get its id as "2".
        ResolutionInfo fullHd = app.view.getResolutionList().get(1);
        assertTrue(app.view.onSwitchResolution(0, fullHd, 30));
        // While the switch's cloud service request is in flight, the pre-check refuses another.
        app.view.enableHighBitrate(true, highBitrate);
        // The refusal text starts with the pre-check's code 201.
        assertTrue(results.get(0), results.get(0).startsWith("high bitrate refused 201-"));
        // The cred scene with result 1 marks the switch as done, after which a second high bitrate
        // request is allowed.
        assertTrue(runUntil(() -> app.heard("scene {\"sceneId\":\"cred\",\"extraInfo\":\"{\\\"result\\\":1"), 10000));
        assertEquals("2", server.requests("sdk/switchResolution").get(0).getString("resolutionId"));
        app.view.enableHighBitrate(true, highBitrate);
        assertTrue(runUntil(() -> results.contains("high bitrate"), 5000));

        // The server switches the stream to RTMP: the app hands the play over to an RTMP view.
        List<SwitchStreamTypeData> switches = new CopyOnWriteArrayList<>();
        app.view.setStreamTypeChangeListener(switches::add);
        app.view.getSwitchStreamTypeResult();
        assertTrue(runUntil(() -> !switches.isEmpty(), 5000));
        assertEquals("RTMP", switches.get(0).type);
        // Drops this view without stopping the cloud service, which the RTMP view then uses.
        app.view.releaseNotStop();
        // The harness builds the second app around an RtmpVideoView.
        HmcpHost.App rtmp = new HmcpHost.App(RtmpVideoView::new);
        rtmp.view.loadSwitchStreamTypeData(switches.get(0));
        rtmp.view.setChangeStreamStatus(true);
        rtmp.play(HmcpHost.playBundle());
        // The RTMP view plays to status 102. The server then has two media sockets open and still
        // only one cloud service request.
        assertTrue(rtmp.heard.toString(), runUntil(() -> rtmp.heard("status {\"status\":102"), 10000));
        assertTrue(runUntil(() -> server.openSockets("media") == 2, 5000));
        assertEquals(1, server.requests("sdk/cloudService").size());
        // Only this view is destroyed here; tearDown destroys the first one.
        rtmp.view.onDestroy();
    }

    @Test
    public void pinCodeLivingGameUidAndControl() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        OnContronListener control = new OnContronListener() {
            @Override
            public void contronResult(boolean success, String msg) {
                heard.add("control " + success);
            }

            @Override
            public void contronLost() {
                heard.add("control lost");
            }

            @Override
            public void pinCodeResult(boolean success, String masterId, String pin, String errorMsg) {
                heard.add("pin " + success + " " + masterId + " " + pin);
            }
        };
        OnLivingListener living = new OnLivingListener() {
            @Override
            public void start(boolean success, String errorMsg) {
                heard.add("living " + success);
            }

            @Override
            public void stop(boolean success, String errorMsg) {
                heard.add("living stopped " + success);
            }
        };
        // Pin code and living run at the same time, and both results are awaited together.
        app.view.getPinCode(control);
        app.view.startLiving("player-1", "room-1", living);
        // The pin result carries the master id user-1; the pin itself is the fourth
        // space-separated field.
        assertTrue(runUntil(() -> heard.contains("living true") && heard.stream().anyMatch(h -> h.startsWith("pin true user-1 ")), 5000));
        app.view.stopLiving("player-1", living);
        Bundle uid = new Bundle();
        uid.putString("gameUID", "game-user-9");
        app.view.updateGameUID(uid, new OnUpdataGameUIDListener() {
            @Override
            public void success(boolean enableUserGiftFunction) {
                heard.add("uid " + enableUserGiftFunction);
            }

            @Override
            public void fail(String msg) {
                heard.add("uid failed " + msg);
            }
        });
        assertTrue(runUntil(() -> heard.contains("living stopped true") && heard.contains("uid true"), 5000));

        // Another device takes control of the game with its cloud id, pin code and access key.
        String pin = heard.stream().filter(h -> h.startsWith("pin ")).findFirst().get().split(" ")[3];
        Control take = new Control();
        // The cloud id and access key come from this process's singletons, so the other device is
        // a second app in the same process.
        take.cid = HmcpManager.getInstance().getCloudId();
        take.pinCode = pin;
        take.accessKeyID = HmcpRequest.getInstance(app.activity).getAccessKeyId();
        HmcpHost.App other = new HmcpHost.App();
        other.view.control(take, control);
        // The control result goes to the shared listener, then the other view plays to status 102.
        assertTrue(runUntil(() -> heard.contains("control true"), 5000));
        assertTrue(other.heard.toString(), runUntil(() -> other.heard("status {\"status\":102"), 10000));
        other.view.onDestroy();
    }

    @Test
    public void messagesGoBothWaysAndTheMicrophoneReachesTheInstance() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        // sendMessage returns true at once; the callback later reports success with the text.
        assertTrue(app.view.sendMessage("hello cloud app", MessageType.NORMAL, (ok, msg) -> results.add(ok + " " + msg)));
        assertTrue(runUntil(() -> results.contains("true hello cloud app"), 5000));
        // A message from the server reaches the app's message event unchanged.
        server.sendAppMessage("{\"status\":200,\"text\":\"hi app\"}");
        assertTrue(runUntil(() -> app.heard("message {\"status\":200,\"text\":\"hi app\"}"), 5000));

        // The message goes over the screen socket, wrapped in JSON with a message field, and the
        // failure callback must never fire.
        assertTrue(app.view.sendWsMessage("to the instance", WsMessageType.TEXT, msg -> results.add("ws failed " + msg)));
        assertTrue(runUntil(() -> server.received("screen").stream().anyMatch(text -> text.contains("\"message\":\"to the instance\"")), 5000));

        // A record request giving sample rate and channels makes the view send binary frames back
        // on the screen socket.
        server.sendScreenText("{\"type\":\"record\",\"parm\":\"{\\\"sampleRate\\\":16000,\\\"channels\\\":1}\"}");
        assertTrue(runUntil(() -> server.received("screen").stream().anyMatch(text -> text.startsWith("binary:")), 5000));
        assertFalse(results.toString(), results.stream().anyMatch(result -> result.startsWith("ws failed")));
    }
}
