// Stand-in for the WebRTC adapter's (org.webrtc.haima) signalling and connection callbacks, which HmRtcAdapter
// calls on the main thread.
package org.webrtc.haima;

import org.json.JSONObject;
import org.webrtc.haima.enums.RtcErrorType;

public interface HmStreamerCallback {
    void onConnected();

    void onConnectFailed(String err);

    void onCreateAnswer();

    void onDisconnect(String err);

    void onSignalConnected();

    void onSignalDisconnected();

    void onSignalV2Connected();

    void onSignalV2Disconnected();

    void onSignalV2RecvOffer();

    void onSignalSendMessage(String topic, String type, JSONObject json);

    void onSignalReceiveMessage(String topic, String type);

    void onCurrentIpAddress(JSONObject json);

    void onCatchExceptionMsg(String msg, boolean withoutCountlyEvent);

    void onSwitchToRtmpStreaming();

    void onAccProxyConnectStateChange(int code);

    void onSwitchConnectionCallback(int oldConnectType, int newConnectType);

    void onRtcError(String errorInfo);

    void onSignalStatus(String msg);

    void onSignalV2Status(String msg);

    void onError(RtcErrorType rtcErrorType, String error, Object extra);

    void onRemoteVideoEncodeAdaptation(String cid, int width, int height, int frameRate);

    void onMessage(byte[] bytes);
}
