/*
 * Turns the outcome of a verification request into a VerificationResult delivered to the callback.
 * onResponse treats every response it receives as an HTTP failure and maps the status to an
 * ErrorKind, onError handles transport exceptions, and onProgress parses a JSON body into a
 * VerificationSuccess. The repository ties these paths together: onProgress caches each parsed
 * success under the app key, and both the server-error path and the non-DNS network path read that
 * cache back to return the last known settings instead of an error. Logging runs only in verbose
 * mode, with extra lines when debug is also on, and only the first eight characters of the app key
 * are logged.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.log.Verbose.LogLevel
import com.uxcam.screenaction.log.Verbose.LogTag
import okhttp3.Response
import java.io.IOException
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * callback receives the final result. repository parses, caches and extracts error messages.
 * requestConfig is used only by buildSessionConfig. appKey is the cache key.
 */
internal class VerifyResponseCallback(
    val callback: (VerificationResult) -> Unit,
    val repository: VerificationRepository2,
    val requestConfig: VerificationContext,
    val appKey: String
) : UploadCallback {

    // A failing log call is printed and never interrupts the verification flow
    private fun logSafely(message: String, level: LogLevel, tag: LogTag) {
        try {
            Verbose.logInternal(message, level, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every response routed here ends as either a cached result or a VerificationError, and no
     * response body is parsed on this path.
     */
    override fun onResponse(response: Response) {
        val httpStatus = response.code
        // For example, 401 or 403 gives UNAUTHORIZED, 429 gives RATE_LIMITED, 503 gives
        // SERVER_ERROR, and 404 falls through to UNKNOWN.
        val reason = when {
            httpStatus == 401 || httpStatus == 403 -> ErrorKind.UNAUTHORIZED
            httpStatus == 429 -> ErrorKind.RATE_LIMITED
            httpStatus in 500..599 -> ErrorKind.SERVER_ERROR
            else -> ErrorKind.UNKNOWN
        }
        // Only 401 and 403 are non-retryable, so 429, 5xx and unmapped codes such as 404 all
        // report Retryable=true.
        val retryable = response.code !in listOf(401, 403)

        // AttemptingCacheFallback only mirrors the SERVER_ERROR test below; it does not show
        // whether a cache entry actually exists.
        if (Verbose.verboseEnabled)
            logSafely(
                "[VERIFY_HTTP_ERROR] AppKey=${appKey.take(8)} HttpStatus=${response.code} Reason=$reason Message=${response.message} Result=FAILURE Retryable=$retryable AttemptingCacheFallback=${reason == ErrorKind.SERVER_ERROR}",
                LogLevel.ERROR,
                LogTag.VERIFY
            )
        if (Verbose.verboseEnabled && Verbose.debugEnabled) logSafely(
            "[VERIFY_HTTP_ERROR] HTTP ${response.code} - ${response.message}, Retryable=$retryable",
            LogLevel.WARNING,
            LogTag.DEFAULT
        )

        // Only 5xx statuses consult the cache, so auth, rate-limit and unknown failures report an
        // error even when cached settings exist.
        if (reason == ErrorKind.SERVER_ERROR) {
            val cached = repository.getCachedVerification(appKey)
            if (cached != null) {
                if (Verbose.verboseEnabled)
                    logSafely(
                        "[VERIFY_CACHE_FALLBACK] AppKey=${appKey.take(8)} Using cached settings after server error (${response.code})",
                        LogLevel.INFO,
                        LogTag.VERIFY
                    )
                // The return keeps the callback from also receiving the error built below.
                callback(cached)
                return
            }
        }

        // The message joins the code and the HTTP reason phrase, e.g. "HTTP 503: Service
        // Unavailable".
        callback(
            VerificationError(
                reason = reason,
                message = "HTTP ${response.code}: ${response.message}",
                retryable = retryable
            )
        )
    }

    override fun onError(exception: IOException) {
        // UnknownHostException (DNS failure) skips the cache fallback and does not create an offline session
        if (exception is UnknownHostException) {
            if (Verbose.verboseEnabled)
                logSafely(
                    "[VERIFY_DNS_FAILURE] AppKey=${appKey.take(8)} Exception=UnknownHostException Message=${exception.message} SkippingCacheFallback=true Reason=DNS_RESOLUTION_FAILED",
                    LogLevel.ERROR,
                    LogTag.VERIFY
                )
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely(
                    "[VERIFY_DNS_FAILURE] DNS resolution failed - not creating offline session: ${exception.message}",
                    LogLevel.WARNING,
                    LogTag.DEFAULT
                )
            // Marked non-retryable, unlike the generic network error at the end of this method.
            callback(
                VerificationError(
                    reason = ErrorKind.NETWORK_ERROR,
                    message = "DNS resolution failed: ${exception.message}",
                    retryable = false,
                    exception = exception
                )
            )
            return
        }

        // For other IOExceptions (timeout, connection refused, etc.), use cache fallback
        if (Verbose.verboseEnabled)
            logSafely(
                "[VERIFY_NETWORK_EXCEPTION] AppKey=${appKey.take(8)} Exception=${exception.javaClass.simpleName} Message=${exception.message} AttemptingCacheFallback=true",
                LogLevel.ERROR,
                LogTag.VERIFY
            )
        if (Verbose.verboseEnabled && Verbose.debugEnabled)
            logSafely(
                "[VERIFY_NETWORK_EXCEPTION] Network exception during verification - attempting cache fallback: ${exception.message}",
                LogLevel.WARNING,
                LogTag.DEFAULT
            )
        // Unlike onResponse, any non-DNS IOException tries the cache, whatever its kind.
        val cached = repository.getCachedVerification(appKey)
        if (cached != null) {
            if (Verbose.verboseEnabled)
                logSafely(
                    "[VERIFY_CACHE_FALLBACK] AppKey=${appKey.take(8)} Using cached settings after network exception",
                    LogLevel.INFO,
                    LogTag.VERIFY
                )
            callback(cached)
            return
        }

        // The message is the raw exception message and can be null.
        callback(
            VerificationError(
                reason = ErrorKind.NETWORK_ERROR,
                message = exception.message,
                retryable = true,
                exception = exception
            )
        )
    }

    /**
     * duration is used only in log lines, which label it as milliseconds.
     */
    override fun onProgress(response: JSONObject, startTime: Long, endTime: Long) {
        val duration = endTime - startTime
        try {
            // purge is checked before status, so resumeUploads runs even when this same response
            // then reports failure.
            if (response.optBoolean("purge", false)) {
                if (Verbose.verboseEnabled)
                    logSafely(
                        "[VERIFY_SUCCESS] AppKey=${appKey.take(8)} Purge pending sessions",
                        LogLevel.INFO, LogTag.VERIFY
                    )
                UploadManager.getInstance().resumeUploads()
            }
            // A missing status field defaults to true, so only an explicit false fails here; its
            // message comes from repository.extractErrorMessage.
            if (!response.optBoolean("status", true)) {
                val message = repository.extractErrorMessage(response)
                if (Verbose.verboseEnabled)
                    logSafely(
                        "[VERIFY_RESPONSE_ERROR] AppKey=${appKey.take(8)} Duration=${duration}ms Error=$message Result=FAILURE Retryable=false",
                        LogLevel.ERROR,
                        LogTag.VERIFY
                    )
                callback(
                    VerificationError(
                        reason = ErrorKind.PRECONDITION_FAILED,
                        message = message
                    )
                )
                return
            }
            val dataObj = response.optJSONObject("data")
            // org.json's optString returns an empty string when data lacks sessionId, so
            // "unknown-session" applies only when the data object itself is absent.
            val sessionId = dataObj?.optString("sessionId") ?: "unknown-session"
            val baseSettings = repository.parseBaseSettings(sessionId, response)
            // Any null from parseBaseSettings is reported as a missing data object, whatever the
            // parser's reason.
            if (baseSettings == null) {
                if (Verbose.verboseEnabled)
                    logSafely(
                        "[VERIFY_RESPONSE_ERROR] AppKey=${appKey.take(8)} Duration=${duration}ms Error=MissingDataObject Result=FAILURE Retryable=false",
                        LogLevel.ERROR,
                        LogTag.VERIFY
                    )
                if (Verbose.verboseEnabled && Verbose.debugEnabled)
                    logSafely(
                        "[VERIFY_RESPONSE_ERROR] Missing data object in verification response",
                        LogLevel.ERROR,
                        LogTag.DEFAULT
                    )
                callback(
                    VerificationError(
                        reason = ErrorKind.INVALID_RESPONSE,
                        message = "Missing data object in verification response"
                    )
                )
                return
            }

            // Credentials may be null; the success still goes ahead and logs
            // HasUploadTokens=false.
            val credentials = repository.parseUploadCredentials(response)
            val sessionConfig = repository.buildSessionConfig(response, requestConfig)
            if (Verbose.verboseEnabled)
                logSafely(
                    "[VERIFY_SUCCESS] AppKey=${appKey.take(8)} SessionId=$sessionId Duration=${duration}ms RecordingEnabled=${baseSettings.recordingEnabled} UploadEnabled=${baseSettings.uploadEnabled} HasUploadTokens=${credentials != null} IsOfflineSession=${sessionConfig.isOfflineSession}",
                    LogLevel.INFO,
                    LogTag.VERIFY
                )
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely(
                    "[VERIFY_SUCCESS] VideoQuality=${baseSettings.videoQuality} LogLevel=${baseSettings.logLevel}",
                    LogLevel.DEBUG,
                    LogTag.DEFAULT
                )
            val verification = VerificationSuccess(
                settings = baseSettings,
                uploadTokens = credentials,
                metadata = sessionConfig,
                rawResponse = response
            )
            // Caching before the callback lets the 5xx and network-exception paths above fall back
            // to this result later for the same appKey.
            repository.cacheVerification(appKey, sessionId, verification)
            if (Verbose.verboseEnabled)
                logSafely(
                    "[VERIFY_CACHED] SessionId=$sessionId TTL=${sessionConfig.ttlSeconds}s VerifyLimitsReceived=${sessionConfig.verifyLimits != null}",
                    LogLevel.INFO,
                    LogTag.VERIFY
                )
            callback(verification)
        } catch (e: Exception) {
            // Any exception from purge handling, parsing, config building or caching is reported
            // as a non-retryable INVALID_RESPONSE carrying the exception.
            if (Verbose.verboseEnabled)
                logSafely(
                    "[VERIFY_PARSE_ERROR] AppKey=${appKey.take(8)} Error=${e.javaClass.simpleName} Message=${e.message} Duration=${duration}ms Result=FAILURE Retryable=false",
                    LogLevel.ERROR,
                    LogTag.VERIFY
                )
            if (Verbose.verboseEnabled && Verbose.debugEnabled)
                logSafely(
                    "[VERIFY_PARSE_ERROR] Failed to parse verification response: ${e.message}",
                    LogLevel.ERROR,
                    LogTag.DEFAULT
                )
            callback(
                VerificationError(
                    reason = ErrorKind.INVALID_RESPONSE,
                    message = "Failed to parse response: ${e.message}",
                    exception = e
                )
            )
        }
    }
}
