/*
 * Checks that SDK init reports exactly one failure when nothing listens at the service address.
 * The static service URL and the init flag are both set before init, because every test in the
 * process shares them. The callback list is then polled until it is no longer empty.
 */
package com.privilin.hmcp;

import static com.privilin.hmcp.HmcpHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privilin.hmcp.listeners.OnInitCallBackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HmcpManagerTest {

    @Test
    public void initFailsWhenTheServerCantBeReached() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. Closing the socket at once leaves that port
        // with no listener, so the connection is refused quickly instead of timing out.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Constants.SAAS_URL = "http://127.0.0.1:" + port + "/";
        HmcpManager.INIT_SUCCESS = false;
        // Copy-on-write, since the callback may run on a thread other than the test's.
        List<String> heard = new CopyOnWriteArrayList<>();
        HmcpManager.getInstance().init(RuntimeEnvironment.getApplication(), new OnInitCallBackListener() {
            @Override
            public void success() {
                heard.add("success");
            }

            @Override
            public void fail(String reason) {
                heard.add("fail " + reason);
            }
        });
        assertTrue(runUntil(() -> !heard.isEmpty(), 10000));
        // Only the code prefix before the dash is fixed; the rest of the reason is not checked.
        assertTrue(heard.get(0), heard.get(0).startsWith("fail 100099002-"));
        assertEquals(1, heard.size());
        assertFalse(HmcpManager.INIT_SUCCESS);
    }
}
