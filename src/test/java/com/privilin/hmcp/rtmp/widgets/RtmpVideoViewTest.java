/*
 * Runs the RTMP video view against a local GameServer under Robolectric. Each test points the SDK
 * at the server, initialises the SDK, wraps a new RtmpVideoView in an HmcpHost.App and starts
 * play. It then polls with runUntil, both for events the app heard and for the sockets and
 * requests the server saw. The server owns the media, input and screen sockets and records what
 * arrives on them, so each test can check both ends. Tests destroy the view so that its
 * connections close, and the last test drives RtmpCustomVideoView straight from a URL without the
 * SDK.
 */
package com.privilin.hmcp.rtmp.widgets;

import static com.privilin.hmcp.HmcpHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpHost;
import com.privilin.hmcp.enums.ScreenOrientation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import game.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RtmpVideoViewTest {
    private GameServer server;

    /**
     * A new server is started for every test, and the static SAAS_URL is pointed at it before any
     * SDK call, so each test's requests reach only its own server.
     */
    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        Constants.SAAS_URL = server.url();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Plays with the default bundle from playBundle.
     */
    private HmcpHost.App playRtmp() throws InterruptedException {
        return playRtmp(HmcpHost.playBundle());
    }

    /**
     * Fails fast if initSdk returns false, so a broken init is not mistaken for a play failure.
     * The bundle lets tests add keys such as bandWidthPeriod or orientation on top of the
     * defaults.
     */
    private HmcpHost.App playRtmp(Bundle bundle) throws InterruptedException {
        assertTrue(HmcpHost.initSdk());
        HmcpHost.App app = new HmcpHost.App(RtmpVideoView::new);
        app.play(bundle);
        return app;
    }

    @Test
    public void playsTheServersStreamToTheFirstFrame() throws Exception {
        HmcpHost.App app = playRtmp();
        // The failure message is the whole heard list, so a timeout shows which events did arrive;
        // the 10 s limit covers connecting and decoding the first frame.
        assertTrue(app.heard.toString(), runUntil(() -> app.heard("status {\"status\":102"), 10000));
        assertTrue(app.heard.contains("success"));
        assertTrue(app.heard.indexOf("scene {\"sceneId\":\"first_frame\"}") < app.heard.indexOf("status {\"status\":102,\"data\":\"\"}"));
        // The first cloudService request the server recorded must ask for the RTMP stream type.
        assertEquals("RTMP", server.requests("sdk/cloudService").get(0).getString("streamType"));
        // The video and the audio player each hold a connection to the stream's media port.
        assertTrue(runUntil(() -> server.openSockets("media") == 2 && server.openSockets("input") == 1
                && server.openSockets("screen") == 1, 5000));
        assertTrue(app.view.isPlaying());
        // Destroying the view must close both media connections, which the next line waits for.
        app.view.onDestroy();
        assertTrue(runUntil(() -> server.openSockets("media") == 0, 5000));
    }

    @Test
    public void thePlayersBandwidthOfEachPeriodReachesTheApp() throws Exception {
        Bundle bundle = HmcpHost.playBundle();
        // Asks for a bandwidth report every period of 1.
        bundle.putInt("bandWidthPeriod", 1);
        HmcpHost.App app = playRtmp(bundle);
        // The pattern needs a positive number after "playStatus 0", so "playStatus 0 12345"
        // matches and a report of "playStatus 0 0" does not.
        assertTrue(app.heard.toString(), runUntil(() -> app.heard.stream()
                .anyMatch(event -> event.matches("playStatus 0 [1-9][0-9]*")), 5000));
        app.view.onDestroy();
    }

    @Test
    public void aStreamThePlayerCantOpenMakesTheViewAskTheServerAgain() throws Exception {
        // With media stopped before play, the player cannot open the stream the server hands out.
        server.stopMedia();
        HmcpHost.App app = playRtmp();
        // The player error resets the play (cloud service state 0) and stops the stream (status 3).
        assertTrue(app.heard.toString(), runUntil(() -> app.heard("cloudService 0") && app.heard("status {\"status\":3"), 10000));
        // The failed open must never have reached the 102 status.
        assertFalse(app.heard("status {\"status\":102"));
        // Advances the main looper's clock by REFRESH_STOKEN_DELAY seconds so the delayed retry
        // runs without real waiting; the server must then record a second cloudService request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Constants.REFRESH_STOKEN_DELAY));
        assertTrue(runUntil(() -> server.requests("sdk/cloudService").size() == 2, 5000));
        app.view.onDestroy();
    }

    /**
     * Waits for the 102 status and an open input socket, so that input sent by a test has a link
     * to travel on.
     */
    private HmcpHost.App playingRtmp(Bundle bundle) throws InterruptedException {
        HmcpHost.App app = playRtmp(bundle);
        assertTrue(app.heard.toString(), runUntil(() -> app.heard("status {\"status\":102") && server.openSockets("input") == 1, 10000));
        return app;
    }

    @Test
    public void theMappedGamepadTurnsWithPortraitAndLeavesFnModeWhenItsKeysAreReleased() throws Exception {
        Bundle bundle = HmcpHost.playBundle();
        bundle.putSerializable("orientation", ScreenOrientation.PORTRAIT);
        HmcpHost.App app = playingRtmp(bundle);
        // Positive key codes press and negative ones release, so L1 goes down, R1 goes down and
        // up, L1 comes up, then A is pressed.
        app.leftStick(0.5f, 1f);
        app.keys(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, -KeyEvent.KEYCODE_BUTTON_R1,
                -KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A);
        // Both mouse messages must reach the input socket, with coordinates written to four
        // decimal places.
        assertTrue(server.received("input").toString(), runUntil(() -> server.received("input").contains("mouse:1:0.8000,0.7000"), 5000));
        assertTrue(server.received("input").contains("mouse:3:0.2000,0.5200"));
        app.view.onDestroy();
    }

    /** How many results of the input link's connections the view noted with the text, such as " fail ". */
    private static long inputResults(HmcpHost.App app, String result) {
        // String.valueOf turns a null entry into "null", which fails the prefix test instead of
        // throwing.
        return app.view.getNetText().stream()
                .filter(text -> String.valueOf(text).startsWith("input ") && String.valueOf(text).contains(result)).count();
    }

    @Test
    public void aRestartedGameHoldsTheWakeLockAndADestroyedViewRunsNoPendingReconnect() throws Exception {
        HmcpHost.App app = playingRtmp(HmcpHost.playBundle());
        // Pausing and then restarting must take the wake lock again.
        app.view.pauseGame();
        app.view.restartGame(0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Two successes are expected: the first input connection and the one made after the
        // restart.
        assertTrue(runUntil(() -> inputResults(app, " success ") == 2, 10000));

        // The instance drops the input link, so a reconnect waits 30 ms; the view is destroyed meanwhile.
        server.closeSockets("input");
        // A single "fail" entry shows the dropped link was noted and a reconnect is pending.
        assertTrue(runUntil(() -> inputResults(app, " fail ") == 1, 5000));
        app.view.onDestroy();
        // One second of looper time is far past the 30 ms delay, so any pending reconnect would
        // have run; the 500 ms real wait gives background threads time to open a socket, and none
        // must be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runUntil(() -> false, 500);
        assertEquals(0, server.openSockets("input"));
    }

    @Test
    public void startPlayTellsTheAppWhenTheSdkCantBeInitialisedAgain() throws Exception {
        assertTrue(HmcpHost.initSdk());
        HmcpHost.App app = new HmcpHost.App(RtmpVideoView::new);
        // Stopping the server before startPlay makes the SDK's re-initialisation fail, so the app
        // must hear error 100000003.
        server.stop();
        app.view.startPlay();
        assertTrue(app.heard.toString(), runUntil(() -> app.heard("error 100000003 The cloud play SDK is not initialised"), 5000));
    }

    @Test
    public void theCustomViewPlaysAUrlThenStopsAndReleases() throws Exception {
        // A thread-safe list lets listener callbacks add entries while the test thread polls it.
        List<String> heard = new CopyOnWriteArrayList<>();
        RtmpCustomVideoView view = new RtmpCustomVideoView(RuntimeEnvironment.getApplication());
        view.setHmcpIJKVideoViewListener(new HmcpIJKVideoViewListener() {
            @Override
            public void onPrepared() {
                heard.add("prepared");
            }

            @Override
            public void onFirstFrame() {
                heard.add("firstFrame");
            }

            @Override
            public void onError(int what, int extra) {
                heard.add("error " + what);
            }

            @Override
            public void onStop() {
                heard.add("stop");
            }
        });
        // The URL is built from the server's media port and passed with stream type "RTMP".
        view.startPlay("rtmp://127.0.0.1:" + server.mediaPort() + "/live/custom", "RTMP");
        assertTrue(runUntil(() -> heard.contains("firstFrame"), 5000));
        assertEquals("prepared", heard.get(0));
        assertTrue(view.isPlaying());
        // The custom view opens one media connection, where the full view opens two.
        assertEquals(1, server.openSockets("media"));

        view.stopPlay();
        assertFalse(view.isPlaying());
        view.release();
        // The listener must have heard exactly these three callbacks in this order, with no error.
        assertEquals(List.of("prepared", "firstFrame", "stop"), heard);
        assertTrue(runUntil(() -> server.openSockets("media") == 0, 5000));
    }
}
