package com.vo2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the workout backend that the device sync uploads to: an HTTPS server on 127.0.0.1
 * that takes FIT files (POST /workout/upload-fit-file, multipart user_id and fit_file), keeps
 * them, and lists them as synced workouts (GET /workout/synced-fit-files?user_id=). Requests
 * without the expected bearer token get 401.
 */
public final class WorkoutBackend implements AutoCloseable {
    /** An uploaded file as the backend keeps it. */
    public static final class Upload {
        public final long id;
        public final String user;
        public final String filename;
        public final byte[] bytes;

        Upload(long id, String user, String filename, byte[] bytes) {
            this.id = id;
            this.user = user;
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final String token;
    private final HttpsServer server;

    public WorkoutBackend(String token) throws Exception {
        this.token = token;
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(
            new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
        server.createContext("/workout/upload-fit-file", exchange -> answer(exchange, true));
        server.createContext("/workout/synced-fit-files", exchange -> answer(exchange, false));
        server.start();
        // This machine's clients trust the server's certificate, as a device trusts the real one.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("workout-backend", certificate.certificate());
        File store = File.createTempFile("workout-backend", ".p12");
        store.deleteOnExit();
        try (FileOutputStream output = new FileOutputStream(store)) { trusted.store(output, "changeit".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    private void answer(HttpExchange exchange, boolean upload) throws IOException {
        try {
            if (upload) upload(exchange); else synced(exchange);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private void upload(HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(exchange)) return;
        String boundary = MediaType.parse(exchange.getRequestHeaders().getFirst("Content-Type")).parameter("boundary");
        String user = null, filename = null;
        byte[] bytes = null;
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null;) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(disposition);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
                name.find();
                if (name.group(1).equals("user_id")) user = part.body().readUtf8();
                else if (name.group(1).equals("fit_file") && file.find()) { filename = file.group(1); bytes = part.body().readByteArray(); }
            }
        }
        if (user == null || bytes == null) { reply(exchange, 400, "{}"); return; }
        Upload upload = new Upload(uploads.size() + 1, user, filename, bytes);
        uploads.add(upload);
        reply(exchange, 200, new JSONObject().put("data", new JSONObject().put("imports", new JSONArray()
            .put(describe(upload).put("status", "queued")))).toString());
    }

    private void synced(HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(exchange)) return;
        String user = exchange.getRequestURI().getQuery().replaceFirst("^user_id=", "");
        JSONArray items = new JSONArray();
        for (Upload upload : uploads) {
            if (upload.user.equals(user)) items.put(describe(upload).put("status", "processed").put("workout_id", upload.id));
        }
        reply(exchange, 200, new JSONObject().put("data", new JSONObject().put("items", items)).toString());
    }

    private static JSONObject describe(Upload upload) throws JSONException {
        return new JSONObject().put("id", upload.id).put("filename", upload.filename).put("file_size", upload.bytes.length);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        reply(exchange, 401, "{}");
        return false;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
