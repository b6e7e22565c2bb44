// Stand-in for the WebRTC adapter of the cloud-play SDK's streaming library (org.webrtc.haima), which connects to a
// game's signalling server, negotiates the stream and renders it into a VideoSink. This one carries no media.
// createConnect opens a WebSocket (OkHttp) to the signal v2 URL, through the client that the
// IWebSocketSignalClientCallback makes, or else to the configuration's signal server. On the main thread it then
// reports the signal connection, the join message it sends ({"type":"join","roomId":..,"userId":..,"sei":..}, sei
// asking the server for the stream's SEI data as setSeiEnable last said) and
// onConnected, and next the first frame of a 1280x720 H264 stream at 30 fps, whose delay info is timed by the
// WebSocket handshake. A close or failure reports onDisconnect, or onConnectFailed before the connection was up.
// The server's text goes to the open trans devices and binary messages to HmStreamerCallback.onMessage; the trans
// devices and the data-channel input send their text to the server, and the first answer after a send is
// reported as the operation delay. ConnectAccProxy only checks that the proxy takes a TCP connection
// (state 1 connected, -1 failed).
package org.webrtc.haima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hmwebrtc.VideoSink;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.haima.listeners.HmPermissionHandler;

public class HmRtcAdapter {
    private static final String TAG = "HmRtcAdapter";
    private static final int STREAM_WIDTH = 1280;
    private static final int STREAM_HEIGHT = 720;
    private static final int STREAM_FPS = 30;
    private static final int CONNECT_DEFAULT = 0;
    private static final int CONNECT_CELLULAR = 1;
    private static final int ACC_PROXY_CONNECTED = 1;
    private static final int ACC_PROXY_FAILED = -1;

    public static class Configuration {
        public String mCoturnServer;
        public String mSignalServer;
        public String mRoomId;
        public String mUserId;
        public String mDeviceId;
        public String mDeviceOs;
        public String mDeviceBrand;
        public String mDeviceModel;
        public String mDeviceResolution;
        public EnvVariableReader mEnvVariableReader;
    }

    public interface EnvVariableReader {
        String getStringValue(String name, String defaultValue);
    }

    private static volatile boolean logging;
    private static volatile HmCountlyEventRecorderCallback countlyRecorder;
    static volatile EnvVariableReader envReader;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<HmTransDevice> transDevices = new CopyOnWriteArrayList<>();
    private Context context;
    private String signalV2Url;
    private SocketIORTCClient.HmSocketIOOptions socketIOOptions;
    private WebSocketSignalClient.IWebSocketSignalClientCallback webSocketCallback;
    private Configuration configuration;
    private HmCameraConfig cameraConfig;
    private HmPermissionHandler permissionHandler;
    private volatile HmStreamerCallback streamerCallback;
    private volatile HmPlayerCallback playerCallback;
    private volatile IOperationDelayEvent operationDelayEvent;
    private volatile boolean speakerMute;
    private volatile boolean seiEnable;
    private int connectType = CONNECT_DEFAULT;

    // Each connection has a number; events of an older one are dropped.
    private int connection;
    private volatile WebSocketSignalClient signalClient;
    private boolean signalV2;
    private volatile boolean connected;
    private boolean playing;
    private boolean transDeviceEnabled;
    private long handshakeSentAtMs;
    private long handshakeReceivedAtMs;
    private volatile long lastSendTimeNs;
    private HmFrameDelayInfo frameDelayInfo;

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static boolean isCountlyEventRecorderCallbackSet() {
        return countlyRecorder != null;
    }

    public static void setCountlyEventRecorderCallback(HmCountlyEventRecorderCallback callback) {
        countlyRecorder = callback;
    }

    public void setCameraConfig(HmCameraConfig config) {
        cameraConfig = config;
    }

    // Returns whether there is a signal server to connect to. The sink, EGL context, SDK version, instance IP
    // and video rotation serve the media, which the stand-in has not.
    public boolean initAdapter(Context context, VideoSink sink, Object eglContext, String signalV2Url,
                               String sdkVersion, String instanceIP, SocketIORTCClient.HmSocketIOOptions socketIOOptions,
                               HmStreamerCallback streamerCallback, int degree,
                               WebSocketSignalClient.IWebSocketSignalClientCallback webSocketCallback,
                               Configuration configuration) {
        this.context = context;
        this.signalV2Url = signalV2Url;
        this.socketIOOptions = socketIOOptions;
        this.streamerCallback = streamerCallback;
        this.webSocketCallback = webSocketCallback;
        this.configuration = configuration;
        envReader = configuration.mEnvVariableReader;
        return !TextUtils.isEmpty(signalV2Url) || !TextUtils.isEmpty(configuration.mSignalServer);
    }

    public void setHmPlayerCallback(HmPlayerCallback callback) {
        playerCallback = callback;
    }

    public void setHmStreamerCallback(HmStreamerCallback callback) {
        streamerCallback = callback;
    }

    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public void setSeiEnable(boolean enable) {
        seiEnable = enable;
    }

    public void SetOperationDelayEvent(IOperationDelayEvent event) {
        operationDelayEvent = event;
    }

    public void createConnect() {
        disconnect();
        ConnectionEvents events = new ConnectionEvents(connection);
        signalV2 = !TextUtils.isEmpty(signalV2Url) && webSocketCallback != null;
        if (signalV2) {
            signalClient = webSocketCallback.onCreateWebSocketClient(context, signalV2Url, events);
        } else {
            signalClient = new WebSocketSignalClient(context, configuration.mSignalServer, events);
        }
        signalClient.connect(socketIOOptions != null ? socketIOOptions.timeout : 0);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPlaying() {
        return playing;
    }

    public HmFrameDelayInfo getFrameDelayInfo() {
        return frameDelayInfo;
    }

    // The statistics start again with the stream's next frame.
    public void resetStreamInfo() {
        if (!playing) {
            return;
        }
        frameDelayInfo = null;
        final int id = connection;
        mainHandler.post(() -> {
            if (id == connection && playing) {
                reportFrame();
            }
        });
    }

    public void disconnect() {
        connection++;
        if (signalClient != null) {
            signalClient.close();
        }
        dropConnection();
    }

    // No media channels here, so microphone audio never goes up through the stream.
    public boolean isRtcUploadAudioChannelAvailable() {
        return false;
    }

    public void registerPermissionHandler(HmPermissionHandler handler) {
        permissionHandler = handler;
    }

    public void unRegisterPermissionHandler() {
        permissionHandler = null;
    }

    public void ConnectAccProxy(String inIp, int port, String userName, String password) {
        new Thread(() -> {
            int state = ACC_PROXY_CONNECTED;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(inIp, port), 3000);
            } catch (IOException | RuntimeException e) {
                state = ACC_PROXY_FAILED;
            }
            final int result = state;
            mainHandler.post(() -> {
                HmStreamerCallback callback = streamerCallback;
                if (callback != null) {
                    callback.onAccProxyConnectStateChange(result);
                }
            });
        }, "HmRtcAdapter acc proxy").start();
    }

    public void SwitchToCellularConnection(boolean enableCellular) {
        final int oldType = connectType;
        final int newType = enableCellular ? CONNECT_CELLULAR : CONNECT_DEFAULT;
        if (oldType == newType) {
            return;
        }
        connectType = newType;
        mainHandler.post(() -> {
            HmStreamerCallback callback = streamerCallback;
            if (callback != null) {
                callback.onSwitchConnectionCallback(oldType, newType);
            }
        });
    }

    // Null while no connection is up.
    public HmTransDevice createTransDevice(HmTransDevice.DeviceName name, int flag, HmTransDevice.Observer observer) {
        if (!connected) {
            return null;
        }
        HmTransDevice device = new HmTransDevice(this, observer);
        transDevices.add(device);
        openTransDevices();
        return device;
    }

    public void enableTransDevice(boolean enable) {
        transDeviceEnabled = enable;
        if (enable) {
            openTransDevices();
        } else {
            closeTransDevices();
        }
    }

    boolean sendText(String text) {
        WebSocketSignalClient client = signalClient;
        if (!connected || client == null || !client.send(text)) {
            return false;
        }
        lastSendTimeNs = System.nanoTime();
        return true;
    }

    private void openTransDevices() {
        final int id = connection;
        mainHandler.post(() -> {
            if (id != connection || !connected || !transDeviceEnabled) {
                return;
            }
            for (HmTransDevice device : transDevices) {
                if (!device.open) {
                    device.open = true;
                    device.observer.onOpen();
                }
            }
        });
    }

    private void closeTransDevices() {
        for (HmTransDevice device : transDevices) {
            if (device.open) {
                device.open = false;
                device.observer.onClose();
            }
        }
    }

    private void opened(long sentAtMs, long receivedAtMs) {
        log("signal connected");
        handshakeSentAtMs = sentAtMs;
        handshakeReceivedAtMs = receivedAtMs;
        HmStreamerCallback callback = streamerCallback;
        if (callback != null) {
            if (signalV2) {
                callback.onSignalV2Connected();
            } else {
                callback.onSignalConnected();
            }
        }
        JSONObject join = new JSONObject();
        try {
            join.put("type", "join").put("roomId", configuration.mRoomId).put("userId", configuration.mUserId)
                    .put("sei", seiEnable);
        } catch (JSONException ignored) {
        }
        signalClient.send(join.toString());
        if (callback != null) {
            callback.onSignalSendMessage(configuration.mRoomId, "join", join);
        }
        connected = true;
        if (HmDataChannelDeviceSwitch.getInstance().isDataChannelEnable()) {
            HmDataChannelManager.getInstance().devices.put(HmDataChannelManager.INPUT_DEVICE, new HmInput(this));
        }
        if (callback != null) {
            callback.onConnected();
        }
        final int id = connection;
        mainHandler.post(() -> {
            if (id == connection && connected) {
                firstFrame();
            }
        });
    }

    private void firstFrame() {
        playing = true;
        long now = System.currentTimeMillis();
        HmPlayerCallback callback = playerCallback;
        if (callback != null) {
            callback.onIDRArrived(now);
            callback.onIDRDecoded(now);
        }
        reportFrame();
        if (callback != null) {
            callback.onIDRReadyToRender(now);
            callback.onIDRRendered(now);
        }
    }

    private void reportFrame() {
        frameDelayInfo = new HmFrameDelayInfo(handshakeSentAtMs, handshakeReceivedAtMs, STREAM_FPS, STREAM_FPS,
                STREAM_FPS, "H264", "stand-in");
        HmPlayerCallback callback = playerCallback;
        if (callback != null) {
            callback.onFrameResolution(STREAM_WIDTH, STREAM_HEIGHT);
            callback.onFps(STREAM_FPS);
            callback.onDelayInfoNeedSend(frameDelayInfo);
        }
    }

    private void received(String text) {
        long sentAt = lastSendTimeNs;
        IOperationDelayEvent delayEvent = operationDelayEvent;
        if (sentAt != 0 && delayEvent != null) {
            lastSendTimeNs = 0;
            delayEvent.onOperationDelayCallback((System.nanoTime() - sentAt) / 1000000);
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        for (HmTransDevice device : transDevices) {
            if (device.open) {
                device.observer.onMessage(data, false);
            }
        }
    }

    private void closed(String reason) {
        log("signal closed: " + reason);
        boolean wasConnected = connected;
        boolean wasV2 = signalV2;
        dropConnection();
        HmStreamerCallback callback = streamerCallback;
        if (callback == null) {
            return;
        }
        if (!wasConnected) {
            callback.onConnectFailed(reason);
            return;
        }
        if (wasV2) {
            callback.onSignalV2Disconnected();
        } else {
            callback.onSignalDisconnected();
        }
        callback.onDisconnect(reason);
    }

    private void dropConnection() {
        connected = false;
        playing = false;
        frameDelayInfo = null;
        HmDataChannelManager.getInstance().devices.remove(HmDataChannelManager.INPUT_DEVICE);
        closeTransDevices();
        transDevices.clear();
        if (signalClient != null && signalV2) {
            webSocketCallback.onReleaseWebSocketClient(signalClient);
        }
        signalClient = null;
    }

    private static void log(String msg) {
        if (logging) {
            Log.d(TAG, msg);
        }
    }

    private class ConnectionEvents implements WebSocketSignalClient.IWebSocketConnectionEvent {
        private final int id;

        ConnectionEvents(int id) {
            this.id = id;
        }

        @Override
        public void onOpen(long requestSentAtMs, long responseReceivedAtMs) {
            post(() -> opened(requestSentAtMs, responseReceivedAtMs));
        }

        @Override
        public void onMessage(String text) {
            post(() -> received(text));
        }

        @Override
        public void onMessage(byte[] bytes) {
            post(() -> {
                HmStreamerCallback callback = streamerCallback;
                if (callback != null) {
                    callback.onMessage(bytes);
                }
            });
        }

        @Override
        public void onClosed(String reason) {
            post(() -> closed(reason));
        }

        @Override
        public void onFailure(String error) {
            post(() -> closed(error));
        }

        private void post(Runnable event) {
            mainHandler.post(() -> {
                if (id == connection) {
                    event.run();
                }
            });
        }
    }
}
