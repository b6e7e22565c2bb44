/*
 * Runs one play session of the SDK by hand against a GameServer. The SDK's SaaS URL is pointed at
 * that server before init, then a HmcpHost.App plays in the chosen view. The main looper is idled
 * every 50 ms while each new listener entry is printed with the elapsed seconds. Destroying the
 * view afterwards should send a stop request, which is awaited for up to 5 s.
 */
package com.privilin.hmcp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privilin.hmcp.rtc.widgets.RtcVideoView;
import com.privilin.hmcp.rtmp.widgets.RtmpVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.GameServer;

/**
 * An app's use of the SDK, run by hand (see README): starts the stand-in game server, points the SDK at it,
 * initialises it, plays in the view of -Dhmcp.stream (rtc or rtmp) for -Dhmcp.seconds and prints what the app hears.
 */
@RunWith(RobolectricTestRunner.class)
public class HmcpExample {

    @Test
    public void play() throws Exception {
        long seconds = Long.parseLong(System.getProperty("hmcp.seconds", "10"));
        GameServer server = new GameServer();
        // Set before initSdk so that init talks to this server.
        Constants.SAAS_URL = server.url();
        System.out.println("SDK init: " + (HmcpHost.initSdk() ? "success" : "failed"));
        String stream = System.getProperty("hmcp.stream", "rtc");
        // Any other value fails before a view is built.
        if (!"rtc".equals(stream) && !"rtmp".equals(stream)) {
            throw new IllegalArgumentException("-Dhmcp.stream is rtc or rtmp, not " + stream);
        }
        HmcpHost.App app = new HmcpHost.App("rtmp".equals(stream) ? RtmpVideoView::new : RtcVideoView::new);
        System.out.println("play in " + app.view.getClass().getSimpleName() + " with " + HmcpHost.playBundle());
        app.play(HmcpHost.playBundle());
        long start = System.currentTimeMillis();
        int printed = 0;
        while (System.currentTimeMillis() - start < seconds * 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; printed < app.heard.size(); printed++) {
                System.out.printf("[%5.1f s] %s%n", (System.currentTimeMillis() - start) / 1000.0, app.heard.get(printed));
            }
            Thread.sleep(50);
        }
        app.view.onDestroy();
        // The count is printed either way; after a timeout it can be 0.
        HmcpHost.runUntil(() -> !server.requests("sdk/stopCloudService").isEmpty(), 5000);
        System.out.println("released; the server saw " + server.requests("sdk/stopCloudService").size() + " stop request(s)");
        server.stop();
    }
}
