// Stand-in for the cloud game's servers that the SDK (com.privilin.hmcp) talks to: the SaaS server
// (HmcpRequestManager and HmcpManager.init) and the instance's access, input, ws-server and signal sockets, all on
// one MockWebServer port of 127.0.0.1, plus a media port that sends each RTMP player connection a steady stream of
// bytes. Its answers are computed from the requests: the configuration for init (refused without a package name);
// for a cloud service (refused without an appName, or with a null one) a new cloud id and access key, or the cid's
// own on a re-apply or a resolution switch, the meta infos, the resolution list of the requested stream type and its
// access socket's URL. Just after that answer it sends operation 5 with its own sockets' URLs on the cid's access
// socket (or when that socket opens). For a known cid it also takes high bit rate and game UID requests, gives a pin
// code (operation 52), starts and stops living (operations 51 and 53), lets the holder of the pin code and access
// key take control (its access socket then gets operation 55), and switches the stream type, answering with the
// other type's addresses. The access socket answers "ping" with "pong" and acks each app message (type other than 2,
// ack not 0) by sending it back; the input and signal sockets answer "ping2:t" with "pong2:t,<its time>,<time
// received>". Every text a socket receives is recorded; a test's own call may push an operation or a cloud app's
// message on the access sockets, send text on the ws-server sockets, close a kind of socket or stop the media port.
package game;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class GameServer {
    /** The media port's stream: a chunk of this many bytes every MEDIA_CHUNK_MS (about 800 kbit/s). */
    private static final int MEDIA_CHUNK_BYTES = 4096;
    private static final long MEDIA_CHUNK_MS = 40;
    private static final String[] PROMPTS = {
            "prompt_hmcp_error", "The game failed, please try again",
            "prompt_game_over", "The game is over",
            "prompt_network_unavailable", "The network is unavailable",
            "toast_wait_tooMany", "Too many players are waiting",
            "toast_instance_apply", "Preparing the game",
            "toast_open_same_game", "The game is open on another device",
            "tips_forced_offline_action", "You were taken offline",
            "tips_saas_already_stopped", "The game has stopped",
            "tips_saas_to_stop", "The game stops soon for maintenance",
            "toast_saas_ready_to_stop", "The game stops in %s",
            "toast_reminder_no_input", "No input for a while: the game stops in %s seconds",
            "toast_speed_lower_bitrate", "The network is below the lowest bit rate",
            "tips_change_wifi_to_4g", "Switched from Wi-Fi to mobile data",
            "key_map_content_tv", "{\"version\":\"2\",\"keys\":[{\"keyCode\":999,\"x\":0.2,\"y\":0.7,\"rx\":0.1},"
                    + "{\"keyCode\":96,\"x\":0.8,\"y\":0.7},{\"keyCode\":102,\"isFn\":true},{\"keyCode\":103,\"isFn\":true},"
                    + "{\"keyCode\":103096,\"x\":0.5,\"y\":0.5}]}"};

    private static class Session {
        final String cid;
        final String accessKeyId;
        volatile String streamType;
        volatile String resolutionId;
        volatile String appName;
        volatile String userId;
        volatile String pin;
        volatile WebSocket access;
        volatile boolean streamSent;
        volatile boolean stopped;

        Session(String cid, String accessKeyId) {
            this.cid = cid;
            this.accessKeyId = accessKeyId;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final ServerSocket media;
    private final List<Socket> mediaClients = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Map<String, List<WebSocket>> open = new ConcurrentHashMap<>();
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    public GameServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return GameServer.this.dispatch(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        media = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptMedia, "GameServerMedia");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The SaaS address to give Constants.SAAS_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void stop() throws IOException {
        later.shutdownNow();
        stopMedia();
        for (List<WebSocket> sockets : open.values()) {
            for (WebSocket socket : sockets) {
                socket.close(1001, "server stopping");
            }
        }
        server.shutdown();
    }

    /** Closes this server's open sockets of the kind, as an instance that drops its clients does. */
    public void closeSockets(String kind) {
        for (WebSocket socket : list(open, kind)) {
            socket.close(1001, "dropped");
        }
    }

    /** The bodies of the requests made to path (such as "sdk/cloudService"), oldest first. */
    public List<JSONObject> requests(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (requests) {
            for (JSONObject request : requests) {
                if (path.equals(request.optString("path"))) {
                    bodies.add(request.optJSONObject("body"));
                }
            }
        }
        return bodies;
    }

    /** The texts received so far on the sockets of one kind: access, input, screen or signal. */
    public List<String> received(String kind) {
        return new ArrayList<>(list(received, kind));
    }

    /** The open sockets of one kind, "media" for the player's connections to the media port. */
    public int openSockets(String kind) {
        return "media".equals(kind) ? mediaClients.size() : list(open, kind).size();
    }

    /** The port of the media URLs it hands out. */
    public int mediaPort() {
        return media.getLocalPort();
    }

    /** Stops taking media connections and drops those it holds, as a media server that went away. */
    public void stopMedia() throws IOException {
        media.close();
        for (Socket client : mediaClients) {
            client.close();
        }
    }

    /** Sends operation with the rest of its payload (data, code, msg, ...) on every open access socket. */
    public void pushOperation(int operation, JSONObject payload) throws JSONException {
        for (WebSocket access : list(open, "access")) {
            push(access, operation, payload);
        }
    }

    /** Sends the cloud app's message (type 1, no ack) with payload on every open access socket. */
    public void sendAppMessage(String payload) throws JSONException {
        String frame = new JSONObject().put("type", 1).put("ack", 0).put("payload", payload).toString();
        for (WebSocket access : list(open, "access")) {
            access.send(frame);
        }
    }

    public void sendScreenText(String text) {
        for (WebSocket screen : list(open, "screen")) {
            screen.send(text);
        }
    }

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().substring(1);
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Link(path, url.queryParameter("cid"),
                    "1".equals(url.queryParameter("control"))));
        }
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            requests.add(new JSONObject().put("path", path).put("body", body));
            switch (path) {
                case "sdk/config":
                    if (body.optString("packageName").isEmpty()) {
                        return answer(1, "unknown app", null);
                    }
                    return answer(0, "", new JSONObject().put("videoViewType", 1)
                            .put("surfaceTypeList", new JSONArray()).put("requestRetryTimes", 3)
                            .put("ping2Interval", "0:1000,50:3000,200:10000"));
                case "sdk/cloudService":
                    return cloudService(body);
                case "sdk/switchResolution":
                    if (!body.optString("resolutionId").matches("[12]")) {
                        return answer(3, "no such resolution", null);
                    }
                    return sessions.containsKey(body.optString("cid")) ? cloudService(body) : answer(2, "unknown cid", null);
                default:
                    Session session = sessions.get(body.optString("cid"));
                    return session == null ? answer(2, "unknown cid", null) : sessionRequest(path, session, body);
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    /** The requests about a running cloud service. */
    private MockResponse sessionRequest(String path, Session session, JSONObject body) throws JSONException {
        switch (path) {
            case "sdk/stopCloudService":
                session.stopped = true;
                return answer(0, "", null);
            case "sdk/highBitrate":
            case "sdk/gameUid":
                return answer(0, "", new JSONObject().put("enableUserGiftFunction", true));
            case "sdk/pinCode":
                session.pin = String.format(Locale.US, "%06d", ids.incrementAndGet() * 7919 % 1000000);
                push(session.access, 52, new JSONObject().put("code", 0)
                        .put("data", new JSONObject().put("masterId", session.userId).put("pin", session.pin)));
                return answer(0, "", null);
            case "sdk/living/start":
            case "sdk/living/stop":
                push(session.access, path.endsWith("start") ? 51 : 53, new JSONObject().put("code", 0));
                return answer(0, "", null);
            case "sdk/control":
                if (session.pin == null || !session.pin.equals(body.optString("pinCode"))
                        || !session.accessKeyId.equals(body.optString("accessKeyId"))) {
                    return answer(4, "pin code error", null);
                }
                return answer(0, "", new JSONObject().put("pkgName", session.appName)
                        .put("accessUrl", "ws://127.0.0.1:" + server.getPort() + "/access?cid=" + session.cid + "&control=1"));
            case "sdk/switchStreamType":
                session.streamType = "RTMP".equals(session.streamType) ? "WEBRTC" : "RTMP";
                return answer(0, "", new JSONObject().put("apkType", "NotPooled").put("addressInfo", streamData(session)));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }


    private MockResponse cloudService(JSONObject body) throws JSONException {
        if (body.isNull("appName") || body.optString("appName").isEmpty()) {
            return answer(1001, "appName missing", null);
        }
        Session session = sessions.get(body.optString("cid"));
        if (session == null || session.stopped) {
            int id = ids.incrementAndGet();
            session = new Session("cid-" + id, "ak-" + id);
            sessions.put(session.cid, session);
        }
        String streamType = body.optString("streamType", "WEBRTC");
        String resolutionId = "2".equals(body.optString("resolutionId")) ? "2" : "1";
        session.streamType = streamType;
        session.resolutionId = resolutionId;
        session.appName = body.optString("appName");
        session.userId = body.optString("userId");
        session.streamSent = false;
        JSONObject prompts = new JSONObject();
        for (int i = 0; i < PROMPTS.length; i += 2) {
            prompts.put(PROMPTS[i], PROMPTS[i + 1]);
        }
        JSONArray resolutions = new JSONArray()
                .put(resolution("1", "4000", "1280x720", resolutionId))
                .put(resolution("2", "8000", "1920x1080", resolutionId));
        JSONObject meta = new JSONObject().put("metaInfos", prompts).put("tips", new JSONArray())
                .put("introImages", new JSONArray()).put("resolutions", new JSONObject().put(streamType, resolutions));
        JSONObject data = new JSONObject().put("cid", session.cid).put("accessKeyId", session.accessKeyId)
                .put("accessUrl", "ws://127.0.0.1:" + server.getPort() + "/access?cid=" + session.cid)
                .put("resolutionId", resolutionId).put("apkType", 3).put("transferOpen", false).put("meta", meta);
        if (session.access != null) {
            Session answered = session;
            later.schedule(() -> sendStream(answered), 100, TimeUnit.MILLISECONDS);
        }
        return answer(0, "", data);
    }

    private static JSONObject resolution(String id, String bitRate, String size, String chosen) throws JSONException {
        return new JSONObject().put("id", id).put("bitRate", bitRate).put("peakBitRate", bitRate)
                .put("defaultChoice", id.equals(chosen) ? "1" : "0").put("frameRate", "30").put("resolution", size);
    }

    /** Operation 5: the addresses of this server's sockets for the session's stream type. */
    private void sendStream(Session session) {
        try {
            push(session.access, 5, new JSONObject().put("data", streamData(session)));
            session.streamSent = true;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject streamData(Session session) throws JSONException {
        String base = "ws://127.0.0.1:" + server.getPort() + "/";
        String query = "?cid=" + session.cid;
        JSONObject data = new JSONObject().put("streamType", session.streamType)
                .put("inputUrl", base + "input" + query).put("screenUrl", base + "screen" + query)
                .put("reconnectStream", false).put("resolutionInfo", new JSONObject().put("id", session.resolutionId)
                        .put("resolution", "2".equals(session.resolutionId) ? "1920x1080" : "1280x720"));
        if ("RTMP".equals(session.streamType)) {
            String live = "rtmp://127.0.0.1:" + media.getLocalPort() + "/live/" + session.cid;
            data.put("videoUrl", live + "-video").put("audioUrl", live + "-audio");
        } else {
            data.put("signalV2Url", base + "signal" + query).put("webRtcInfo", new JSONObject()
                    .put("signalUrl", base + "signal" + query).put("coTurnUrl", "turn:127.0.0.1:" + server.getPort())
                    .put("roomId", "room-" + session.cid));
        }
        return data;
    }

    /** Sends operation, with the rest of its payload, on the access socket. */
    private static void push(WebSocket access, int operation, JSONObject payload) throws JSONException {
        if (access != null) {
            JSONObject withOperation = new JSONObject(payload.toString()).put("operation", operation);
            access.send(new JSONObject().put("type", 2).put("ack", 0).put("payload", withOperation.toString()).toString());
        }
    }

    private static MockResponse answer(int code, String msg, JSONObject data) throws JSONException {
        JSONObject answer = new JSONObject().put("code", code).put("msg", msg);
        if (data != null) {
            answer.put("data", data);
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer.toString());
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        return map.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }

    private void acceptMedia() {
        while (!media.isClosed()) {
            try {
                Socket client = media.accept();
                mediaClients.add(client);
                new Thread(() -> {
                    byte[] chunk = new byte[MEDIA_CHUNK_BYTES];
                    try (OutputStream out = client.getOutputStream()) {
                        while (true) {
                            out.write(chunk);
                            Thread.sleep(MEDIA_CHUNK_MS);
                        }
                    } catch (IOException | InterruptedException e) {
                        // the player closed or the server stopped
                    }
                    mediaClients.remove(client);
                }, "GameServerMediaClient").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One of this server's sockets: access, input, screen (ws-server) or signal. */
    private class Link extends WebSocketListener {
        private final String kind;
        private final String cid;
        private final boolean control;

        Link(String kind, String cid, boolean control) {
            this.kind = kind;
            this.cid = cid;
            this.control = control;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            list(open, kind).add(webSocket);
            Session session = cid != null ? sessions.get(cid) : null;
            if ("access".equals(kind) && session != null) {
                session.access = webSocket;
                if (control) {
                    try {
                        push(webSocket, 55, new JSONObject().put("code", 0).put("msg", "").put("data", streamData(session)));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                } else if (!session.streamSent) {
                    sendStream(session);
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            long receivedAt = System.currentTimeMillis();
            list(received, kind).add(text);
            if ("access".equals(kind)) {
                if ("ping".equals(text)) {
                    webSocket.send("pong");
                    return;
                }
                JSONObject frame = parse(text);
                if (frame != null && frame.optInt("type") != 2 && frame.optInt("ack") != 0) {
                    webSocket.send(text);
                }
            } else if (("input".equals(kind) || "signal".equals(kind)) && text.startsWith("ping2:")) {
                webSocket.send("pong2:" + text.substring("ping2:".length()) + "," + System.currentTimeMillis() + "," + receivedAt);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            list(received, kind).add("binary:" + bytes.size());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            list(open, kind).remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            list(open, kind).remove(webSocket);
        }

        private JSONObject parse(String text) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
