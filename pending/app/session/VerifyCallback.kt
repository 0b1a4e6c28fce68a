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
    private val requestBody: oi.d0_2,
    private val listener: UploadCallback
) : oi.f_2 {

    override fun onFailure(call: oi.e_2, e: IOException) {
        // Only an unknown-host failure is retried, and only once, since verifyFlag is shared
        // state.
        if (e is UnknownHostException && !verifyFlag.element) {
            if (!url.isNullOrBlank()) {
                // Set before retrying so a second failure through this callback reaches onError.
                verifyFlag.element = true

                // Retry once against the given url
                val networkModule = config.network
                // The retry reuses the original body with a form-urlencoded content type.
                val rebuiltRequest = oi.c0_2.a_2()
                    .n(url)
                    .a("Content-Type", "application/x-www-form-urlencoded")
                    .j(this.requestBody)
                    .b()
                val buffer = dj.e_2()
                rebuiltRequest.a()?.writeTo(buffer)
                // This callback handles the retry too, so its outcome comes back here.
                networkModule.client.a(rebuiltRequest).T(this)
                return
            }
        }
        // Other errors, a blank url, or a repeated unknown-host failure go to the listener.
        listener.onError(e)
    }

    override fun onResponse(call: oi.e_2, response: oi.e0_2) {
        var stringBody: String? = null
        // stringBody is kept outside the parse so the error path can preview it even when parsing
        // fails.
        val params = try {
            val body = response.d()
            if (body != null) {
                stringBody = body.a0()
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

        // Progress needs HTTP 200 and a parsed JSON body; anything else goes to onResponse.
        if (params != null && response.G() == 200) {
            listener.onProgress(params, response.V0(), response.T0())
        } else {
            // The preview is capped at 500 characters; "<empty>" marks a missing body.
            val preview = stringBody?.take(500) ?: "<empty>"
            val tag = Verbose.LogTag.VERIFY
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "Verification response error -> code: ${response.G()}, body: $preview",
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            listener.onResponse(response)
        }
    }
}
