/*
 * Handles the outcome of a verification POST made with OkHttp. An unknown-host failure triggers
 * one resend of the same body to url, with this callback enqueued again and a shared flag limiting
 * it to a single retry. Other failures go to listener.onError. A 200 response with a JSON body
 * goes to onProgress with the send and receive times, and anything else is logged and passed to
 * onResponse.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import java.io.IOException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

internal class VerifyCallback(
    private val verifyFlag: Ref.BooleanRef,
    private val url: String?,
    private val config: ResourceKeyHasher,
    private val requestBody: okhttp3.RequestBody,
    private val listener: UploadCallback
) : okhttp3.Callback {

    override fun onFailure(call: okhttp3.Call, e: IOException) {
        // The flag is a shared Ref, so once the first retry sets it, a later UnknownHostException
        // goes to onError. A null or blank url goes there too.
        if (e is UnknownHostException && !verifyFlag.element) {
            if (!url.isNullOrBlank()) {
                verifyFlag.element = true

                // Retry once against the given url
                val networkModule = config.network
                val rebuiltRequest = okhttp3.Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(this.requestBody)
                    .build()
                val buffer = okio.Buffer()
                rebuiltRequest.body?.writeTo(buffer)
                // Enqueuing this same callback means the retry's outcome returns through onFailure
                // or onResponse here.
                networkModule.client.newCall(rebuiltRequest).enqueue(this)
                return
            }
        }
        listener.onError(e)
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        var stringBody: String? = null
        // A body that is not valid JSON becomes null through runCatching, so it takes the error
        // path below while its text is kept for the log.
        val params = try {
            val body = response.body
            if (body != null) {
                stringBody = body.string()
                runCatching { JSONObject(stringBody) }.getOrNull()
            } else null
        } catch (e: JSONException) {
            e.printStackTrace()
            val tag = "[#status#] #method#"
                .replace("#method#", "ApiServiceImpl -> Verify():")
                .replace("#status#", "FAIL")
            UxLogger.logError(tag, hashMapOf("site_of_error" to "try { }", "reason" to e.message))
            null
        }

        // A JSON body with a code other than 200, or a 200 without parseable JSON, is treated as
        // an error response.
        if (params != null && response.code == 200) {
            listener.onProgress(params, response.sentRequestAtMillis, response.receivedResponseAtMillis)
        } else {
            // At most 500 characters of the body are logged, and a missing body shows as <empty>.
            val preview = stringBody?.take(500) ?: "<empty>"
            val tag = Verbose.LogTag.VERIFY
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "Verification response error -> code: ${response.code}, body: $preview",
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The raw response goes to the listener on every non-success path, including an empty
            // body.
            listener.onResponse(response)
        }
    }
}
