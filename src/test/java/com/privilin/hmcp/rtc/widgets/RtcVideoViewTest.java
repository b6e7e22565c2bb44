/*
 * Runs the RTC video view through the HmcpHost app harness against the test game server. A play
 * goes through init, the cloud service request, the signal, input and screen sockets, and status
 * 102. Each test gets a new server whose URL is written into the static Constants.SAAS_URL, and
 * the playing helpers return only after status 102 has been heard. The tests cover the cloud
 * service request's fields, the SEI flag in the first signal message, error reporting, refusal
 * without init, and release.
 */
package com.privilin.hmcp.rtc.widgets;

import static com.privilin.hmcp.HmcpHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpHost;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.Control;
import com.privilin.hmcp.business.ResourceManager;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.ISeiListener;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import game.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RtcVideoViewTest {
    private GameServer server;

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
     * Plays the harness's default bundle with no SEI listener.
     */
    private HmcpHost.App playing() throws InterruptedException {
        return playing(HmcpHost.playBundle(), null);
    }

    private HmcpHost.App playing(Bundle bundle, ISeiListener seiListener) throws InterruptedException {
        assertTrue(HmcpHost.initSdk());
        HmcpHost.App app = new HmcpHost.App();
        // The SEI listener is set before play starts.
        app.view.setSeiListener(seiListener);
        app.play(bundle);
        // The heard list is the failure message, so a timeout shows every event the app got.
        assertTrue(app.heard.toString(), runUntil(() -> app.heard("status {\"status\":102"), 10000));
        return app;
    }

    @Test
    public void playReachesTheFirstFrameOverTheServersSockets() throws Exception {
        HmcpHost.App app = playing();
        assertTrue(app.heard.contains("success"));
        assertTrue(app.heard("scene {\"sceneId\":\"play\""));
        // The first-frame scene must come before the status-102 event.
        assertTrue(app.heard.indexOf("scene {\"sceneId\":\"first_frame\"}") < app.heard.indexOf("status {\"status\":102,\"data\":\"\"}"));

        // Each field the server got in the single cloud service request comes from the harness's
        // play bundle.
        List<JSONObject> requests = server.requests("sdk/cloudService");
        assertEquals(1, requests.size());
        assertEquals("com.example.game", requests.get(0).getString("appName"));
        assertEquals(1001, requests.get(0).getInt("appId"));
        assertEquals("token-1", requests.get(0).getString("cToken"));
        assertEquals("LANDSCAPE", requests.get(0).getString("orientation"));
        assertEquals("WEBRTC", requests.get(0).getString("streamType"));
        assertEquals("user-1", requests.get(0).getString("userId"));
        assertTrue(runUntil(() -> server.openSockets("signal") == 1 && server.openSockets("input") == 1
                && server.openSockets("screen") == 1, 5000));
        assertTrue(runUntil(() -> server.received("screen").contains("START_RECORD"), 5000));
        // By default the first signal message asks for no SEI.
        assertTrue(server.received("signal").get(0).contains("\"sei\":false"));
    }

    @Test
    public void seiAskedByTheBundleAndTheAppsListenerReachesTheRtcConnection() throws Exception {
        Bundle bundle = HmcpHost.playBundle();
        // With both the bundle flag and a listener given, the first signal message must carry sei
        // true.
        bundle.putInt("sei", 1);
        playing(bundle, new ISeiListener() {
        });
        assertTrue(runUntil(() -> !server.received("signal").isEmpty(), 5000));
        assertTrue(server.received("signal").get(0), server.received("signal").get(0).contains("\"sei\":true"));
    }

    @Test
    public void anAdapterExceptionReachesTheAppWithThePlaysCloudId() throws Exception {
        HmcpHost.App app = playing();
        ((IjkVideoView) app.view).onCatchExceptionMsg("decoder failed", false);
        assertTrue(app.heard.toString(), app.heard.stream().anyMatch(event -> event.contains("100666018-cid-")));
    }

    @Test
    public void withoutInitTheViewRefusesWithTheNotInitialisedTextAndAsksNothing() throws Exception {
        // Both statics are reset, so this test starts uninitialised whatever ran before it.
        HmcpManager.INIT_SUCCESS = false;
        ReflectionHelpers.setStaticField(ResourceManager.class, "mResourceManager", null);
        HmcpHost.App app = new HmcpHost.App();
        app.play(HmcpHost.playBundle());
        List<String> control = new ArrayList<>();
        app.view.control(new Control(), new OnContronListener() {
            @Override
            public void contronResult(boolean success, String msg) {
                control.add(success + " " + msg);
            }

            @Override
            public void contronLost() {
            }

            @Override
            public void pinCodeResult(boolean success, String masterId, String pin, String errorMsg) {
            }
        });
        // Always times out; it only gives any stray request or callback 300 ms to show up before
        // the checks.
        runUntil(() -> false, 300);
        assertTrue(app.heard.toString(), app.heard.contains("error 100000003 The cloud play SDK is not initialised"));
        // The control call is refused through its own listener with the same text.
        assertEquals(List.of("false The cloud play SDK is not initialised"), control);
        assertFalse(app.heard.contains("success"));
        // No cloud service request reached the server.
        assertTrue(server.requests("sdk/cloudService").isEmpty());
    }

    @Test
    public void startPlayTellsTheAppWhenTheSdkCantBeInitialisedAgain() throws Exception {
        assertTrue(HmcpHost.initSdk());
        HmcpHost.App app = new HmcpHost.App();
        // Stopping the server first means any init attempt that startPlay makes cannot reach it.
        server.stop();
        app.view.startPlay();
        assertTrue(app.heard.toString(), runUntil(() -> app.heard("error 100000003 The cloud play SDK is not initialised"), 5000));
    }

    @Test
    public void releaseStopsTheCloudServiceAndClosesTheSockets() throws Exception {
        HmcpHost.App app = playing();
        assertTrue(runUntil(() -> server.openSockets("input") == 1 && server.openSockets("screen") == 1, 5000));
        // onDestroy must stop the cloud service on the server and close all four sockets.
        app.view.onDestroy();
        assertTrue(runUntil(() -> server.requests("sdk/stopCloudService").size() == 1, 5000));
        assertTrue(runUntil(() -> server.openSockets("access") == 0 && server.openSockets("input") == 0
                && server.openSockets("screen") == 0 && server.openSockets("signal") == 0, 5000));
    }
}
