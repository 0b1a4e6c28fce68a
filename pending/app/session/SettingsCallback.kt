package app.session

import java.io.IOException

/**
 * HTTP callback that reports a response as a success or a categorized failure.
 */
internal class SettingsCallback(
    @JvmField val callback: EncoderListener2,
    @JvmField val tag: String,         @JvmField val request:  UploadRequest,
    @JvmField val parser: CallFactoryHolder
) : oi.f_2 {

    override fun onFailure(call: oi.e_2, e: IOException) {
        val msg = e.message ?: "Network error"
        // Transport failures carry no status code. They are always NETWORK and retryable, with
        // "Network error" when the exception has no message.
        callback.onPayload(Failure3(null, msg, ErrorCategory.NETWORK, true, e, null, null, tag))
    }

    @Throws(IOException::class)
    override fun onResponse(call: oi.e_2, response: oi.e0_2) {
        // use closes the response on every path, including the early success return.
        response.use { response1 ->
            val expected: Short? = request.expectedSuccessCode
            // When an expected code is set, only that exact status counts as success. Otherwise
            // j0() decides.
            val ok =
                if (expected != null) {
                    response1.G() == expected.toInt()
                } else {
                    response1.j0()
                }

            // Collect response headers, missing values as ""
            val responseHeaders = response1.f0()
            // A header with a null value is stored as "".
            val headers: Map<String, String> = responseHeaders.d().associateWith { name -> responseHeaders.b(name) ?: "" }

            if (ok) {
                // Reads the ETag header and may be null.
                val serverDate: String? = response1.b0("ETag")
                callback.onSignal(SuccessResponse(response1.G(), serverDate, headers))
                return@use
            }

            val errorBody: String? =
                response1.d()?.a0()

            // This check comes before the status ranges. A response j0() accepts that misses the
            // expected code becomes VALIDATION, whatever its status.
            val code = if (expected != null && response1.j0()) {
                ErrorCategory.VALIDATION
            } else if (response1.G() >= 500) {
                ErrorCategory.SERVER
            } else if (response1.G() in 400..499) {
                ErrorCategory.CLIENT
            } else {
                ErrorCategory.UNKNOWN
            }

            // A blank r0() falls back to "HTTP <status>", e.g. "HTTP 503".
            val msg = if (response1.r0().isBlank()) "HTTP " + response1.G() else response1.r0()

            // Retryable means SERVER category or status 429. Other 4xx responses are never
            // retried.
            val retryable = code == ErrorCategory.SERVER || response1.G() == 429

            callback.onPayload(
                Failure3(
                    response1.G(),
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
