/*
 * Checks that WebSocketManager tells a link's listener about a disconnect only when the server
 * closes it. The screen link is closed locally: it must read as disconnected but hear nothing. The
 * input link is dropped by stopping the server: it must hear the disconnect and also read as
 * disconnected.
 */
package com.privilin.hmcp.business;

import static com.privilin.hmcp.HmcpHost.runUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privilin.hmcp.HmcpHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import game.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {

    @Test
    public void reportsARemoteCloseAndNotItsOwn() throws Exception {
        GameServer server = new GameServer();
        String base = server.url().replace("http", "ws");
        WebSocketManager sockets = new WebSocketManager(RuntimeEnvironment.getApplication());
        HmcpHost.Link input = new HmcpHost.Link();
        HmcpHost.Link screen = new HmcpHost.Link();
        sockets.connect2Instance(base + "input", input);
        sockets.connect2InstanceWsServer(base + "screen", screen);
        assertTrue(runUntil(() -> input.heard("connect") && screen.heard("connect"), 5000));

        // A local close changes isConnect at once, with no callback to the link.
        sockets.disconnect2InstanceWsServer();
        assertFalse(sockets.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER));
        server.stop();
        assertTrue(runUntil(() -> input.heard("disconnect"), 5000));
        assertFalse(sockets.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE));
        // Stopping the server closes every socket, yet the screen link closed earlier must still
        // hear no disconnect.
        assertFalse(screen.heard("disconnect"));
    }
}
