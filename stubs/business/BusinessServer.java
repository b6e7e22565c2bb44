// Stand-in for the business server that PlayActivity polls (serverUrl + api-business/wx/...), on this machine.
// The JVM's HTTP proxy settings send PlayActivity's requests here, so serverUrl stays as it is.
// gameuserinfo reports a device's paid play time: every device is unpaid (code 1) unless a test's own call to
// setPaidEndTime gave it a paid end time. sendTemplate calls are recorded.
package business;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BusinessServer {

    private final HttpServer server;
    private final Map<String, Long> paidEndTimes = new ConcurrentHashMap<>();
    private final List<Map<String, String>> templates = Collections.synchronizedList(new ArrayList<>());

    /** Starts on a free port of 127.0.0.1 and routes this JVM's plain HTTP through it. */
    public BusinessServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api-business/wx/gameuserinfo", this::gameUserInfo);
        server.createContext("/api-business/wx/sendTemplate", this::sendTemplate);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The device's paid play time ends at endTime (epoch seconds). */
    public void setPaidEndTime(String device, long endTime) {
        paidEndTimes.put(device, endTime);
    }

    /** The forms of the template messages sent so far. */
    public List<Map<String, String>> getTemplates() {
        synchronized (templates) {
            return new ArrayList<>(templates);
        }
    }

    private void gameUserInfo(HttpExchange exchange) throws IOException {
        Long endTime = paidEndTimes.get(String.valueOf(readForm(exchange).get("device")));
        try {
            JSONObject answer = new JSONObject();
            if (endTime == null) {
                answer.put("code", 1).put("msg", "unpaid");
            } else {
                answer.put("code", 0).put("result", new JSONObject().put("endTime", endTime));
            }
            reply(exchange, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void sendTemplate(HttpExchange exchange) throws IOException {
        templates.add(readForm(exchange));
        reply(exchange, "{\"code\":0}");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
