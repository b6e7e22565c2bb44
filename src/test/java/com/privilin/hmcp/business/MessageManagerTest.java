/*
 * Checks MessageManager's resend loop against a real access socket on the test game server. A send
 * made before the link is up is lost, then resent after RESEND_INTERVAL once connected. The
 * server's reply, fed to removeSendMessage by the link, ends that send with success. After
 * disconnecting, a second message is sent MAX_SEND_TIMES times with no ack and then reported as
 * failed. Robolectric's main looper is paused, so the resend timer only fires when the test idles
 * it by hand.
 */
package com.privilin.hmcp.business;

import static com.privilin.hmcp.HmcpHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.HmcpHost;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.enums.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import game.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    /**
     * A fresh server for each test, stopped after each.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void resendsUntilAckedAndGivesUpAfterItsBound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebSocketManager sockets = new WebSocketManager(context);
        MessageManager messages = new MessageManager(context, sockets);
        List<String> results = new CopyOnWriteArrayList<>();

        // The access link is not up yet: the first send goes nowhere.
        messages.sendMessage("hello", "cid-1", "user-1", MessageType.NORMAL, (ok, msg) -> results.add(ok + ":" + msg));
        // The server's reply comes back on this link, and the link passes it to the manager.
        HmcpHost.Link access = new HmcpHost.Link() {
            @Override
            public void onTextMessage(String text) {
                // As the view does: a frame that is no operation and carries an ack ends a pending send.
                Message frame = JSON.parseObject(text, Message.class);
                if (frame.type != 2 && frame.ack != 0) {
                    messages.removeSendMessage(true, frame);
                }
            }
        };
        sockets.connect2Access(server.url().replace("http", "ws") + "access", access);
        assertTrue(runUntil(() -> access.heard("connect"), 5000));
        // Idling by one interval fires the pending resend, now over the open link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageManager.RESEND_INTERVAL));
        assertTrue(runUntil(() -> !results.isEmpty(), 5000));
        assertEquals("true:hello", results.get(0));
        // Exactly one copy reached the server, which shows the first send, made before connecting,
        // was never delivered.
        assertEquals(1, server.received("access").stream().filter(text -> text.contains("hello")).count());

        // Without the link no ack ever comes: the message is sent MAX_SEND_TIMES times, then given up.
        sockets.disconnect2Access();
        // With the link down, every send of this message goes nowhere, so no ack can end it.
        messages.sendMessage("lost", "cid-1", "user-1", MessageType.SYSTEM, (ok, msg) -> results.add(ok + ":" + msg));
        // Each pass checks that no second result has come before idling one more interval. After
        // the last pass the give-up result must be there.
        for (int i = 0; i < MessageManager.MAX_SEND_TIMES; i++) {
            assertEquals(1, results.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageManager.RESEND_INTERVAL));
        }
        // The expected text ties this test to a bound of three sends.
        assertEquals("false:no ack after 3 sends", results.get(1));
    }
}
