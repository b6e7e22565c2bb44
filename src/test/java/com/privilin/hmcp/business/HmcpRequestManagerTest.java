/*
 * Drives the request manager directly against the test game server, without a view, to check its
 * pre-check gate. preCheck(201) refuses while a cloud service request started by requestData is in
 * flight. It allows once the cloud service success has been heard, and refuses again after
 * stopCloudService. The listener records every callback in arrival order. The web socket manager
 * is handed in before the request, and the access link it opens is closed explicitly at the end.
 */
package com.privilin.hmcp.business;

import static com.privilin.hmcp.HmcpHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.privilin.hmcp.Constants;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import game.GameServer;

@RunWith(RobolectricTestRunner.class)
public class HmcpRequestManagerTest {

    @Test
    public void preCheckRefusesWhileACloudServiceRequestIsInFlight() throws Exception {
        GameServer server = new GameServer();
        Constants.SAAS_URL = server.url();
        Context context = RuntimeEnvironment.getApplication();
        HmcpRequestManager requests = HmcpRequest.getInstance(context);
        // Copy-on-write, because callbacks arrive off the test thread while the test reads the
        // list.
        List<String> heard = new CopyOnWriteArrayList<>();
        requests.setHmcpSaasRequestListener(new HmcpSaasRequestListener() {
            @Override
            public void onResponse(int code, String data) {
                heard.add("response " + code);
            }

            @Override
            public void onGetCloudServiceSuccess(String json, boolean isNeedShowToast, String resolutionID, int curApkType) {
                heard.add("cloudService");
            }

            @Override
            public void onReceiveMetaInfos(int metaStatus, HashMap<String, String> metaInfos, List<TipsInfo> tipinfos,
                                           Map<String, List<ResolutionInfo>> rMap, List<IntroImageInfo> introImageMode) {
                heard.add("meta");
            }

            @Override
            public void waitStreamUrl(String url) {
                heard.add("waitStreamUrl");
            }

            @Override
            public void handleMessage(String json) {
                heard.add("message");
            }

            @Override
            public void showRetryPrompt(String gameStopReason, String errorCode, String errorMsg) {
                heard.add("retry " + errorCode);
            }
        });
        WebSocketManager sockets = new WebSocketManager(context);
        requests.setWebSocketManager(sockets);
        Bundle params = new Bundle();
        params.putString("appName", "com.example.game");
        params.putString("streamType", "WEBRTC");

        // requestData returns before the server answers, so the request is still in flight on the
        // next line.
        requests.requestData(params);
        // The gate is closed while that request has not come back.
        assertFalse(requests.preCheck(201).requestAllow);
        assertTrue(runUntil(() -> heard.contains("cloudService"), 10000));
        assertTrue(requests.preCheck(201).requestAllow);
        // The first three callbacks must come in this order: meta infos, then the cloud service
        // success, then the stream URL wait. Any later callbacks are not checked.
        assertEquals(List.of("meta", "cloudService", "waitStreamUrl"), heard.subList(0, 3));

        requests.stopCloudService();
        // stopCloudService closes the gate again at once, before the server has answered.
        assertFalse(requests.preCheck(201).requestAllow);
        // The stop reaches the server exactly once, yet the access socket stays open; only the
        // explicit disconnect below closes it.
        assertTrue(runUntil(() -> server.requests("sdk/stopCloudService").size() == 1 && server.openSockets("access") == 1, 5000));
        sockets.disconnect2Access();
        assertTrue(runUntil(() -> server.openSockets("access") == 0, 5000));
        server.stop();
    }
}
