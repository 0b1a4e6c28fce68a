package app.session

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * HTTP callback that reports a response as a success or a categorized failure.
 */
internal class SettingsCallback(
    @JvmField val callback: FileUploadListener,
    @JvmField val tag: String,         @JvmField val request:  UploadRequest,
    @JvmField val parser: HttpClientHolder
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        val msg = e.message ?: "Network error"
        // Transport failures carry no status code. They are always NETWORK and retryable, with
        // "Network error" when the exception has no message.
        callback.onPayload(FailureResponse(null, msg, ErrorCategory.NETWORK, true, e, null, null, tag))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early success return.
        response.use { response1 ->
            val expected: Int? = request.expectedSuccessCode
            // When an expected code is set, only that exact status counts as success. Otherwise
            // isSuccessful decides.
            val ok =
                if (expected != null) {
                    response1.code == expected
                } else {
                    response1.isSuccessful
                }

            // Collect response headers, missing values as ""
            val responseHeaders = response1.headers
            // A header with a null value is stored as "".
            val headers: Map<String, String> = responseHeaders.names().associateWith { name -> responseHeaders[name] ?: "" }

            if (ok) {
                // Reads the ETag header and may be null.
                val serverDate: String? = response1.header("ETag")
                callback.onSignal(UploadSuccess(response1.code, serverDate, headers))
                return@use
            }

            val errorBody: String? =
                response1.body?.string()

            // This check comes before the status ranges. A response isSuccessful accepts that misses the
            // expected code becomes VALIDATION, whatever its status.
            val code = if (expected != null && response1.isSuccessful) {
                ErrorCategory.VALIDATION
            } else if (response1.code >= 500) {
                ErrorCategory.SERVER
            } else if (response1.code in 400..499) {
                ErrorCategory.CLIENT
            } else {
                ErrorCategory.UNKNOWN
            }

            // A blank message falls back to "HTTP <status>", e.g. "HTTP 503".
            val msg = if (response1.message.isBlank()) "HTTP " + response1.code else response1.message

            // Retryable means SERVER category or status 429. Other 4xx responses are never
            // retried.
            val retryable = code == ErrorCategory.SERVER || response1.code == 429

            callback.onPayload(
                FailureResponse(
                    response1.code,
                    msg,
                    code,
                    retryable,
                    null,
                    errorBody,
                    headers,
                    tag
                )
            )
        }
    }
}
