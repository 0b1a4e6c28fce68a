package app.session

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** The SDK's calls to URLs its backend hands out (the cancel URL of a verified session). */
internal class ApiService(private val client: OkHttpClient = OkHttpClient()) {

    /** POSTs [body] to [url]; any non-2xx answer or I/O error is a failure. */
    suspend fun postBackendData(url: String, body: RequestBody): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
            }
        }
    }
}
