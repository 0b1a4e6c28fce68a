package app.session;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public final class HttpClientHolder {

    public final OkHttpClient client;

    public HttpClientHolder() {
        // Connect, read, write and whole-call limits are each 30 seconds (30000 ms).
        client = new OkHttpClient.Builder()

                .proxy(null)
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                .callTimeout(30000L, TimeUnit.MILLISECONDS)
                .build();
    }

}
