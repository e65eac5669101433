/*
 * Stand-in for the signage server (a server that commands devices, not rebuilt here): a plain
 * replacement on 127.0.0.1, built on okhttp's MockWebServer, for runs and tests of the client.
 * It keeps the devices it installed and the settings assigned to them, answers every path the
 * client calls, serves storage and content files from a folder, and speaks STOMP 1.1 over the
 * WebSocket /device so that a command can be pushed to a device. As a licence server it never
 * grants ENTERPRISE.
 */
package signage.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

public class SignageServer extends Dispatcher {

    public static final String HELLO = "Hello device, I am an MSD Velnonor Server!";
    private static final String API = "/api/deviceManager/";

    /** One installed device: its activation code and the settings registration hands it. */
    public static class Device {
        public final String id;
        public final String activationCode;
        public final Map<String, Object> settings = new LinkedHashMap<>();
        public volatile String deviceInfo;

        Device(String id, String activationCode) {
            this.id = id;
            this.activationCode = activationCode;
        }
    }

    /** A request that arrived at one of the report paths, kept for the run to read. */
    public static class Received {
        public final String path;
        public final String contentType;
        public final byte[] body;

        Received(String path, String contentType, byte[] body) {
            this.path = path;
            this.contentType = contentType;
            this.body = body;
        }

        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final Map<String, Map<WebSocket, String>> subscriptions = Collections.synchronizedMap(new HashMap<>());
    private final AtomicInteger codes = new AtomicInteger(100000);
    private final AtomicInteger messages = new AtomicInteger();
    private final File files;
    private volatile int moveCode;
    private volatile String moveUrl;
    private volatile String heartBeat = "0,10000";

    /** @param files the folder that storage (/api/storage/...) and content paths are served from */
    public SignageServer(File files) {
        this.files = files;
        server.setDispatcher(this);
    }

    public SignageServer start() throws IOException {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    public void stop() throws IOException {
        for (WebSocket socket : sockets) socket.close(1001, null);
        server.shutdown();
    }

    /** The server URL the client's setting backendServerUrl takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public File files() {
        return files;
    }

    public Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    /** Assigns a registration setting (content, deviceName, pinLockPin, rebootTime, ...) to a device. */
    public void assign(String deviceId, String key, Object value) {
        if ("licenseType".equals(key) && "ENTERPRISE".equals(String.valueOf(value))) {
            throw new IllegalArgumentException("this server grants no ENTERPRISE licence");
        }
        devices.get(deviceId).settings.put(key, value);
    }

    /** Moves the server: api calls are answered with a redirect (301 or 308) to the new server. */
    public void move(int code, String newUrl) {
        moveUrl = newUrl;
        moveCode = code;
    }

    /** The heart-beat offered in CONNECTED ("server,client" ms); the server itself never sends a beat. */
    public void heartBeat(String heartBeat) {
        this.heartBeat = heartBeat;
    }

    /** Requests that arrived at a report path starting with the given one (e.g. "insertMetrics"). */
    public List<Received> received(String pathStart) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathStart)) result.add(r);
        }
        return result;
    }

    /** The number of STOMP subscriptions to the device's command topic. */
    public int subscribers(String deviceId) {
        Map<WebSocket, String> subs = subscriptions.get("/topic/device/command/" + deviceId);
        return subs == null ? 0 : subs.size();
    }

    /** Sends a command (user_command with its command_data) to the device's STOMP subscribers. */
    public int sendCommand(String deviceId, String userCommand, JSONObject commandData) {
        JSONObject body = new JSONObject();
        try {
            body.put("user_command", userCommand);
            if (commandData != null) body.put("command_data", commandData);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String destination = "/topic/device/command/" + deviceId;
        Map<WebSocket, String> subs = subscriptions.get(destination);
        if (subs == null) return 0;
        int sent = 0;
        synchronized (subs) {
            for (Map.Entry<WebSocket, String> sub : subs.entrySet()) {
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("destination", destination);
                headers.put("subscription", sub.getValue());
                headers.put("message-id", String.valueOf(messages.incrementAndGet()));
                headers.put("content-type", "application/json");
                if (sub.getKey().send(frame("MESSAGE", headers, body.toString()))) sent++;
            }
        }
        return sent;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        try {
            if (path.equals("/device")) return new MockResponse().withWebSocketUpgrade(new StompPeer());
            if (path.startsWith("/api/") && moveUrl != null) return new MockResponse().setResponseCode(moveCode).setHeader("Location", moveUrl + path);
            if (path.startsWith(API)) return deviceManager(path.substring(API.length()), request);
            if (path.equals("/api/getServerTime")) return deviceManager("getServerTime", request);
            return file(path.contains("?") ? path.substring(0, path.indexOf('?')) : path, request);
        } catch (Exception e) {
            return json(500, "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private MockResponse deviceManager(String call, RecordedRequest request) throws Exception {
        String name = call.contains("?") ? call.substring(0, call.indexOf('?')) : call;
        switch (name) {
            case "helloServer":
                return json(200, new JSONObject().put("status", HELLO).toString());
            case "getServerTime":
                return json(200, new JSONObject().put("timeStamp", System.currentTimeMillis()).toString());
            case "installDevice": {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                Device device = new Device(UUID.randomUUID().toString(), String.valueOf(codes.incrementAndGet()));
                device.deviceInfo = body.optString("deviceInfo");
                devices.put(device.id, device);
                return json(200, new JSONObject().put("activationCode", device.activationCode).put("deviceId", device.id).toString());
            }
            case "registerDevice": {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                Device device = devices.get(body.optString("deviceId"));
                if (device == null) return json(500, "{\"message\":\"Device not found.\"}");
                device.deviceInfo = body.optString("deviceInfo");
                JSONObject reply = new JSONObject();
                synchronized (device.settings) {
                    for (Map.Entry<String, Object> setting : device.settings.entrySet()) {
                        reply.put(setting.getKey(), setting.getValue());
                    }
                }
                if (!reply.has("licenseType")) reply.put("licenseType", "BASIC");
                reply.put("timeStamp", System.currentTimeMillis());
                return json(200, reply.toString());
            }
            default:
                // insertMetrics, uploadLog/{id}/{name}, uploadPreview, deviceVolume, deviceBrightness
                if (!"POST".equals(request.getMethod())) return json(404, "{\"message\":\"Not found.\"}");
                received.add(new Received(call, request.getHeader("Content-Type"), request.getBody().readByteArray()));
                return json(200, "{}");
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** GET and HEAD of a file under the folder, with Content-Length, ETag, Last-Modified and Range. */
    private MockResponse file(String path, RecordedRequest request) throws IOException {
        File file = new File(files, path.replaceFirst("^/+", "")).getCanonicalFile();
        if (!file.getPath().startsWith(files.getCanonicalPath()) || !file.isFile()) {
            // a HEAD answer has no body: MockWebServer would send it and spoil the next response
            if ("HEAD".equals(request.getMethod())) return new MockResponse().setResponseCode(404);
            return json(404, "{\"message\":\"File not found.\"}");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "-" + bytes.length + "\"";
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        MockResponse response = new MockResponse()
                .setHeader("ETag", etag)
                .setHeader("Last-Modified", http.format(new Date(file.lastModified())))
                .setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Type", Files.probeContentType(file.toPath()) == null ? "application/octet-stream" : Files.probeContentType(file.toPath()));
        if (etag.equals(request.getHeader("If-None-Match"))) return response.setResponseCode(304);
        int from = 0;
        Matcher range = RANGE.matcher(String.valueOf(request.getHeader("Range")));
        if (range.matches()) {
            from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(range.group(2)), bytes.length - 1);
            if (from >= bytes.length) return response.setResponseCode(416);
            bytes = java.util.Arrays.copyOfRange(bytes, from, to + 1);
            response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + file.length());
        }
        if ("HEAD".equals(request.getMethod())) {
            // MockWebServer would send a body; a HEAD answer only names its length
            return response.setHeader("Content-Length", bytes.length);
        }
        return response.setBody(new Buffer().write(bytes));
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    static String frame(String command, Map<String, String> headers, String body) {
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            frame.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        return frame.append('\n').append(body == null ? "" : body).append('\0').toString();
    }

    /** The server side of one device's STOMP 1.1 session. */
    private class StompPeer extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (text.trim().isEmpty()) return; // a heart-beat
            String[] parts = text.split("\n\n", 2);
            String[] lines = parts[0].trim().split("\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
            Map<String, String> reply = new LinkedHashMap<>();
            switch (lines[0]) {
                case "CONNECT":
                case "STOMP":
                    reply.put("version", "1.1");
                    reply.put("heart-beat", heartBeat);
                    reply.put("server", "signage-server-stand-in/1.0");
                    webSocket.send(frame("CONNECTED", reply, null));
                    break;
                case "SUBSCRIBE":
                    subscriptions.computeIfAbsent(headers.get("destination"), d -> Collections.synchronizedMap(new LinkedHashMap<>()))
                            .put(webSocket, headers.get("id"));
                    break;
                case "UNSUBSCRIBE":
                    synchronized (subscriptions) {
                        for (Map<WebSocket, String> subs : subscriptions.values()) {
                            subs.values().removeIf(id -> id.equals(headers.get("id")));
                        }
                    }
                    break;
                case "DISCONNECT":
                    if (headers.containsKey("receipt")) {
                        reply.put("receipt-id", headers.get("receipt"));
                        webSocket.send(frame("RECEIPT", reply, null));
                    }
                    webSocket.close(1000, null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            forget(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            forget(webSocket);
        }

        private void forget(WebSocket webSocket) {
            sockets.remove(webSocket);
            synchronized (subscriptions) {
                for (Iterator<Map<WebSocket, String>> it = subscriptions.values().iterator(); it.hasNext(); ) {
                    it.next().remove(webSocket);
                }
            }
        }
    }
}
