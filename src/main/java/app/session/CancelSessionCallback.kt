/*
 * Turns the outcome of a cancel-session upload call into the result of a suspended coroutine.
 * Success arrives only through onProgress. onResponse always fails, with ValidationException for
 * HTTP 401 and InvalidPayloadException for any other code. onError wraps the IOException in a
 * SessionException. Each path first logs through Verbose when verbose logging is on, and a logging
 * error is printed instead of being thrown.
 */
package app.session

import com.uxcam.screenaction.log.Verbose

import java.io.IOException

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONObject

import okhttp3.Response

class CancelSessionCallback(
    private val continuation: CancellableContinuation<Unit>,
    private val sessionId: String
) : UploadCallback {

    /**
     * Any response that reaches this method counts as a failure; the message carries its code and
     * status text.
     */
    override fun onResponse(response: Response) {
        val message = "Cancel session failed with code ${response.code}: ${response.message}"
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(message, Verbose.LogLevel.WARNING, Verbose.LogTag.SESSION_UPLOAD)
            } catch (logError: Exception) {
                logError.printStackTrace()
            }
        }
        // Example: code 401 gives ValidationException and code 500 gives InvalidPayloadException,
        // both built from the same message.
        val exception: Exception = if (response.code == 401) {
            response.code
            ValidationException(message)
        } else {
            response.code
            InvalidPayloadException(message)
        }
        // The isActive check skips resuming once the continuation has already completed or been
        // cancelled.
        if (continuation.isActive) {
            continuation.resumeWith(Result.failure(exception))
        }
    }

    override fun onError(exception: IOException) {
        val message = "Cancel session network failure: ${exception.message}"
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(message, Verbose.LogLevel.WARNING, Verbose.LogTag.SESSION_UPLOAD)
            } catch (logError: Exception) {
                logError.printStackTrace()
            }
        }
        if (continuation.isActive) {
            continuation.resumeWith(Result.failure(SessionException(exception, message)))
        }
    }

    override fun onProgress(json: JSONObject?, primary: Long, secondary: Long) {
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal("Cancel session succeeded for $sessionId", Verbose.LogLevel.INFO, Verbose.LogTag.SESSION_UPLOAD)
            } catch (logError: Exception) {
                logError.printStackTrace()
            }
        }
        continuation.resumeWith(Result.success(Unit))
    }
}
