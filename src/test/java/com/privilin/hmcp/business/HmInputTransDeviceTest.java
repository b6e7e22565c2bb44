/*
 * Plays a game with the input trans-device option on and checks where input travels. Ping2 frames
 * are counted in what the server received on its signal socket, and no input socket may open. A
 * second ping2 is expected only after the main looper is idled by the interval that the server's
 * rules pick. The option is reset in the finally block because Constants is static and later tests
 * share it.
 */
package com.privilin.hmcp.business;

import static com.privilin.hmcp.HmcpHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import game.GameServer;

@RunWith(RobolectricTestRunner.class)
public class HmInputTransDeviceTest {

    /**
     * Counts only ping2 frames among the server's signal text, leaving out other commands such as
     * startapp.
     */
    private static long pings(GameServer server) {
        return server.received("signal").stream().filter(text -> text.startsWith("ping2:")).count();
    }

    @Test
    public void inputGoesOverTheTransDeviceWithPing2AtTheConfiguredInterval() throws Exception {
        GameServer server = new GameServer();
        Constants.SAAS_URL = server.url();
        Constants.CONFIG_INPUT_TRANS_DEVICE = true;
        HmcpHost.App app = null;
        try {
            assertTrue(HmcpHost.initSdk());
            app = new HmcpHost.App();
            app.play(HmcpHost.playBundle());
            HmcpHost.App playing = app;
            assertTrue(runUntil(() -> playing.heard("status {\"status\":102"), 10000));
            // The first ping2 goes at once and its pong2 comes back to the app's input listener.
            assertTrue(runUntil(() -> pings(server) == 1 && playing.heard("input pong2:"), 5000));
            // With the option on, no separate input socket is opened at all.
            assertEquals(0, server.openSockets("input"));
            // The server's rules give 1 s for a round trip under 50 ms, where the default is 60 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // Robolectric's main looper only runs the next scheduled ping when the test idles it,
            // so exactly one more is expected here.
            assertTrue(runUntil(() -> pings(server) == 2, 5000));

            app.view.backToGame();
            // The startapp command also arrives on the signal socket, not on an input socket.
            assertTrue(runUntil(() -> server.received("signal").contains("udcmd:\"call=startapp&pkgname=com.example.game\""), 5000));
        } finally {
            Constants.CONFIG_INPUT_TRANS_DEVICE = false;
            if (app != null) {
                app.view.onDestroy();
            }
            server.stop();
        }
    }
}
