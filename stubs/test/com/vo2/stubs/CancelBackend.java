package com.vo2.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the session SDK's cancel endpoint (the verify response's cancelledSessionUrl): an
 * HTTP server on 127.0.0.1 that takes the cancel POST on /cancel, keeps its JSON body and answers
 * 200. {@link #failNext} makes it answer the next requests with 503, as an overloaded backend does.
 */
public final class CancelBackend implements AutoCloseable {
    /** The bodies of the cancel POSTs it accepted, in arrival order. */
    public final List<String> cancels = new CopyOnWriteArrayList<>();
    /** Every cancel POST that arrived, accepted or not. */
    public final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    private final HttpServer server;

    public CancelBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cancel", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                requests.incrementAndGet();
                if (failures.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                    status = 503;
                } else {
                    cancels.add(body);
                    status = 200;
                }
            }
            byte[] reply = (status == 200 ? "{\"status\":true}" : "{\"status\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The next {@code count} cancel POSTs get 503. */
    public void failNext(int count) {
        failures.set(count);
    }

    /** The cancel URL as the verify response hands it out. */
    public String cancelUrl(long expiresOnSeconds) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cancel?expiresOn=" + expiresOnSeconds;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
