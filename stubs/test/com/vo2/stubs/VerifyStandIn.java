package com.vo2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the session SDK's verify server (POST /v4/verify). An HTTP server on 127.0.0.1
 * takes the form-urlencoded verify request and answers as the SDK's parser reads it: a new backend
 * sessionId (or the one sent when re-verifying), recording/upload flags, logLevel, settings with
 * videoQuality and the rage-click config, S3-style upload targets on this server (fresh X-Amz-Date,
 * X-Amz-Expires 3600, a Policy with a content-length-range) and a cancelledSessionUrl with an
 * expiresOn one hour ahead. {@link #status} makes it answer with another HTTP status (401, 503, ...).
 */
public final class VerifyStandIn implements AutoCloseable {
    private final HttpServer server;
    /** The forms received, in order. */
    public final CopyOnWriteArrayList<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** The backend session ids answered, in order. */
    public final CopyOnWriteArrayList<String> sessionIds = new CopyOnWriteArrayList<>();
    /** HTTP status of the next answers; 200 answers with the verify JSON. */
    public volatile int status = 200;
    /** Milliseconds each answer is held (on a device the window's focus comes before it). */
    public volatile long holdMs;
    /** When set, the answers' cancelledSessionUrl points at this cancel stand-in. */
    public volatile CancelBackend cancelBackend;
    /** When set, the answers' s3 upload targets point at this upload stand-in. */
    public volatile S3UploadStandIn uploads;
    /** When set, the answers' settings carry these session filter rules. */
    public volatile JSONArray sessionFilterRules;
    /** Dashboard settings a test gives: occlusion rules ("data.settings.occlusions") and the screen actions switch. */
    public volatile JSONArray occlusions;
    public volatile boolean screenActionsEnabled;

    public VerifyStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v4/verify", this::verify);
        server.start();
    }

    /** The verify URL, to be set as the SDK's verify URL template. */
    public String verifyUrl() {
        return base() + "/v4/verify";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(form);
        try {
            Thread.sleep(holdMs);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        int code = "POST".equals(exchange.getRequestMethod()) ? status : 405;
        byte[] out;
        try {
            out = (code == 200 ? answer(form) : new JSONObject().put("status", false)
                    .put("error", new JSONObject().put("message", "HTTP " + code))).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(Map<String, String> form) throws JSONException {
        boolean hasKey = form.containsKey("appKey") && !form.get("appKey").isEmpty();
        if (!hasKey) {
            return new JSONObject().put("status", false)
                    .put("error", new JSONObject().put("message", "appKey missing"));
        }
        String sessionId = form.containsKey("sessionId") ? form.get("sessionId") : UUID.randomUUID().toString();
        sessionIds.add(sessionId);
        SimpleDateFormat amz = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        amz.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = amz.format(new Date());
        String policy = Base64.getEncoder().encodeToString(new JSONObject().put("conditions",
                new JSONArray().put(new JSONArray().put("content-length-range").put(0).put(500L << 20)))
                .toString().getBytes(StandardCharsets.UTF_8));
        JSONObject s3 = new JSONObject();
        for (String type : new String[] {"data", "video", "icon", "bundle", "sdklogs"}) {
            s3.put(type, new JSONObject().put("url", base() + "/upload/" + type).put("body", new JSONObject()
                    .put("key", sessionId + "/" + type).put("success_action_status", "201")
                    .put("Policy", policy).put("X-Amz-Date", now).put("X-Amz-Expires", "3600")));
        }
        long expiresOn = System.currentTimeMillis() / 1000 + 3600;
        JSONObject data = new JSONObject().put("sessionId", sessionId).put("recordingEnabled", true)
                .put("uploadEnabled", true).put("logLevel", 4)
                .put("cancelledSessionUrl", base() + "/cancel?expiresOn=" + expiresOn)
                .put("settings", new JSONObject().put("videoQuality", 3).put("maxOfflineVideos", 5)
                        .put("rage", new JSONArray().put(3).put(1000).put(10)))
                .put("misc", new JSONObject()).put("s3", s3);
        if (cancelBackend != null) {
            data.put("cancelledSessionUrl", cancelBackend.cancelUrl(expiresOn));
        }
        if (uploads != null) {
            data.put("s3", uploads.s3(sessionId));
        }
        if (sessionFilterRules != null) {
            data.getJSONObject("settings").put("sessionFilterRules", sessionFilterRules);
        }
        data.getJSONObject("settings").put("occlusions", occlusions).put("screenActionsEnabled", screenActionsEnabled);
        return new JSONObject().put("status", true).put("purge", false)
                .put("error", new JSONObject().put("message", "")).put("offlineSession", false)
                .put("verifyLimits", new JSONObject().put("maxPendingSessions", 10).put("maxOfflineVideos", 5))
                .put("data", data);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
