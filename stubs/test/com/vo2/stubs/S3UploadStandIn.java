package com.vo2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MultipartReader;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the session SDK's upload storage: the S3-style presigned POST targets that the
 * verify data's "s3" object names. An HTTP server on 127.0.0.1 takes POST /upload/&lt;type&gt; as
 * a multipart form (every body field, then the "file" part), keeps the file under its "key"
 * field, and answers with success_action_status (else 204) and the file's MD5 as the ETag. The
 * Policy's content-length-range is enforced like S3 does (400 when the file is larger).
 */
public final class S3UploadStandIn implements AutoCloseable {
    /** A file as the storage keeps it. */
    public static final class Stored {
        public final String type;
        public final Map<String, String> fields;
        public final String contentType;
        public final byte[] bytes;

        Stored(String type, Map<String, String> fields, String contentType, byte[] bytes) {
            this.type = type;
            this.fields = fields;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final Map<String, Stored> stored = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile int failWith;
    private volatile int failuresLeft;
    private final long maxBytes;

    public S3UploadStandIn(long maxBytes) throws IOException {
        this.maxBytes = maxBytes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next [count] uploads are answered with [status] and stored nowhere. */
    public void failNext(int count, int status) {
        failWith = status;
        failuresLeft = count;
    }

    /** The verify data's "s3" object: one presigned target per file type, pointing here. */
    public JSONObject s3(String sessionId) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String policy = Base64.getEncoder().encodeToString(("{\"conditions\":[[\"content-length-range\",0,"
                + maxBytes + "]]}").getBytes(StandardCharsets.UTF_8));
        JSONObject s3 = new JSONObject();
        for (String type : new String[]{"data", "video", "icon", "bundle", "sdklogs"}) {
            JSONObject body = new JSONObject()
                    .put("key", "sessions/" + sessionId + "/" + type)
                    .put("success_action_status", "201")
                    .put("Policy", policy)
                    .put("X-Amz-Date", format.format(new Date()))
                    .put("X-Amz-Expires", "3600");
            s3.put(type, new JSONObject().put("url", baseUrl() + "/upload/" + type).put("body", body));
        }
        return s3;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestURI().getPath().substring("/upload/".length());
        requests.add(type);
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null);
                return;
            }
            if (failuresLeft > 0) {
                failuresLeft--;
                reply(exchange, failWith, null);
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = contentType == null ? null : contentType.replaceFirst(".*boundary=", "");
            Map<String, String> fields = new LinkedHashMap<>();
            byte[] file = null;
            String fileType = null;
            try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String disposition = part.headers().get("Content-Disposition");
                    String name = disposition.replaceFirst("^form-data; name=\"([^\"]*)\".*", "$1");
                    if ("file".equals(name)) {
                        // S3 ignores fields after the file part.
                        file = part.body().readByteArray();
                        fileType = part.headers().get("Content-Type");
                        break;
                    }
                    fields.put(name, part.body().readUtf8());
                }
            }
            if (file == null || fields.get("key") == null || fields.get("Policy") == null) {
                reply(exchange, 400, null);
                return;
            }
            if (file.length > maxBytes) {
                reply(exchange, 400, null);
                return;
            }
            stored.put(fields.get("key"), new Stored(type, fields, fileType, file));
            String status = fields.get("success_action_status");
            reply(exchange, status == null ? 204 : Integer.parseInt(status), "\"" + md5(file) + "\"");
        } catch (RuntimeException e) {
            reply(exchange, 400, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, String etag) throws IOException {
        if (etag != null) {
            exchange.getResponseHeaders().add("ETag", etag);
        }
        exchange.sendResponseHeaders(status, -1);
        OutputStream out = exchange.getResponseBody();
        out.close();
    }

    public static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
