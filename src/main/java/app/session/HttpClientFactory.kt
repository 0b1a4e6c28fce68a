/*
 * Builds a new OkHttp client on each invoke, with connect, read and write timeouts of thirty
 * seconds.
 */
package app.session

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30000L, TimeUnit.MILLISECONDS)
        .readTimeout(30000L, TimeUnit.MILLISECONDS)
        .writeTimeout(30000L, TimeUnit.MILLISECONDS)
        .build()
}
