/*
 * Cancels a backend session by finding the cancellation URL stored with that session's cached
 * verification response and POSTing a JSON body to it. cancelSession drives the flow:
 * getCachedCancelUrl supplies the URL, then retryWithBackoff repeats executePost, which builds the
 * body with buildCancelBody and calls the ApiService from apiServiceProvider. The cached response
 * and the stored verify params are both read through the same SharedPrefsWriter. Exceptions are
 * caught in cancelSession, logged when verbose logging is on, and returned as a failed Result.
 */
package app.session

import android.content.Context
import android.os.Build
import com.uxcam.screenaction.log.Verbose
import device.DeviceUtils
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.pow

internal class SessionCanceller(
    private val context: Context,
    private val preferenceHelper: SharedPrefsWriter = SharedPrefsWriter(context),
    private val apiServiceProvider: () -> ApiService = ::ApiService
) {

    /**
     * JSON key names, used both to write the cancel body and to read the cached verification
     * response.
     */
    private val reasonKey = "reasonForCancellation"
    private val deviceIdKey = "deviceId"
    private val platformKey = "platform"
    private val osVersionKey = "osVersion"
    private val sdkVersionKey = "sdkVersion"
    private val sdkVersionNumberKey = "sdkVersionNumber"
    private val dataKey = "data"
    private val cancelledUrlKey = "cancelledSessionUrl"

    /**
     * Cancels a session on the backend using the cancelledSessionUrl from
     * the cached verification response. Retries with exponential backoff (max 3 attempts).
     *
     * @param sessionId The backend session ID to cancel
     * @param reason The reason for cancellation
     * @return Result with success or failure
     */
    suspend fun cancelSession(sessionId: String, reason: CancelReason): Result<Unit> {
        return try {
            // 1. Read cached verification response to get cancelledSessionUrl
            val cancelUrl = getCachedCancelUrl(sessionId)

            // A missing URL fails at once, with no network call and no retry.
            if (cancelUrl == null) {
                return Result.failure(Exception("No cancel URL found for session $sessionId"))
            }

            // 2. POST cancellation to the backend URL with exponential backoff
            retryWithBackoff(
                maxAttempts = 3,
                initialDelayMs = 500L
            ) {
                executePost(cancelUrl, reason)
            }

            Result.success(Unit)
        } catch (e: Exception) {
            val tag = Verbose.LogTag.SESSION_UPLOAD
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("Cancel session failed: ${e.message}", Verbose.LogLevel.ERROR, tag)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            Result.failure(e)
        }
    }

    /**
     * Runs [block] up to [maxAttempts] times, doubling the delay between attempts.
     */
    suspend fun <T> retryWithBackoff(
        maxAttempts: Int,
        initialDelayMs: Long,
        block: suspend () -> T
    ): T {
        var lastException: Exception? = null
        var currentDelay = initialDelayMs

        // With maxAttempts 3 and initialDelayMs 500, a failed first attempt waits 500 ms, a failed
        // second waits 1000 ms, and a failed third throws its exception without waiting. The
        // return inside the lambda exits the whole function on the first success.
        repeat(maxAttempts) { attempt ->
            try {
                return block()
            } catch (e: Exception) {
                lastException = e
                val tag = Verbose.LogTag.SESSION_UPLOAD
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal("Cancel attempt ${attempt + 1}/$maxAttempts failed: ${e.message}", Verbose.LogLevel.WARNING, tag)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // Don't retry on validation errors
                if (e is ValidationException) throw e

                // No delay follows the final attempt; 2.0.pow(1.0) is 2, so each wait is twice the
                // previous one.
                if (attempt < maxAttempts - 1) {
                    delay(currentDelay)
                    currentDelay = (currentDelay * 2.0.pow(1.0)).toLong()
                }
            }
        }

        // Reached only after every attempt failed; with maxAttempts of zero no attempt runs, so
        // the generic exception is thrown.
        throw lastException ?: Exception("Retry failed with unknown error")
    }

    /**
     * POSTs the cancellation request to the backend URL.
     */
    private suspend fun executePost(cancelUrl: String, reason: CancelReason) {
        val body = buildCancelBody(Constants.SharedPrefs.VERIFY_PARAMS, reason.code)
        val postResult = apiServiceProvider().postBackendData(cancelUrl, body)

        // Turns a failed Result into a thrown exception so retryWithBackoff counts it as a failed
        // attempt.
        postResult.getOrThrow()
    }

    /**
     * Builds the JSON body for the POST cancellation request,
     * with reasonForCancellation on root.
     */
    fun buildCancelBody(verifyParamsKey: String, reason: Int): RequestBody {
        // Read verify params from preferences
        val verifyParamsJson = try {
            // A missing or empty stored value, or one that fails to parse, falls back to an empty
            // object, so the body then carries only the fields added below.
            val json = preferenceHelper.getString(verifyParamsKey)
            if (!json.isNullOrEmpty()) JSONObject(json) else JSONObject()
        } catch (e: Exception) {
            val tag = Verbose.LogTag.USER_PROPERTIES
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("Failed to get verification params: $e", Verbose.LogLevel.ERROR, tag)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            JSONObject()
        }

        // put replaces any stored key with the same name, so these values override the stored
        // verify params; the reason is written as its integer code.
        val bodyJson = verifyParamsJson.apply {
            // Root-level reason
            put(reasonKey, reason)

            // Device identifiers and SDK info
            put(deviceIdKey, DeviceUtils.generateUniqueId(context))
            put(platformKey, "android")
            put(osVersionKey, Build.VERSION.RELEASE)
            put(sdkVersionKey, "3.10.8")
            put(sdkVersionNumberKey, "642")
        }

        val jsonString = bodyJson.toString()
        return jsonString.toRequestBody("application/json".toMediaTypeOrNull())
    }

    /**
     * Reads the cached verification response from preferences
     * and extracts the cancelledSessionUrl from the data object.
     *
     * Expected structure from the verification API:
     * { "data": { "cancelledSessionUrl": "https://...", ... }, ... }
     */
    fun getCachedCancelUrl(sessionId: String): String? {
        return try {
            // Responses are cached per session under a key built from the session ID.
            val key = "verification_response_$sessionId"
            val cachedJson = preferenceHelper.getString(key)
            if (!cachedJson.isNullOrEmpty()) {
                val responseObj = JSONObject(cachedJson)
                // Look in data.cancelledSessionUrl
                val dataObj = responseObj.optJSONObject(dataKey)
                // optString yields an empty string for a missing key and takeIf turns that into
                // null, so an absent or empty URL is logged and returned as null.
                dataObj?.optString(cancelledUrlKey)?.takeIf { it.isNotEmpty() }.also { url ->
                    if (url == null) {
                        val tag = Verbose.LogTag.SESSION_UPLOAD
                        if (Verbose.verboseEnabled) {
                            try {
                                Verbose.logInternal("No cancelledSessionUrl in cached response", Verbose.LogLevel.WARNING, tag)
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                }
            } else {
                val tag = Verbose.LogTag.SESSION_UPLOAD
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal("No cached verification response for session $sessionId", Verbose.LogLevel.WARNING, tag)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                null
            }
        } catch (e: JSONException) {
            // Malformed cached JSON is handled like a missing URL and yields null.
            val tag = Verbose.LogTag.SESSION_UPLOAD
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("Failed to parse cached verification response: ${e.message}", Verbose.LogLevel.ERROR, tag)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            null
        }
    }
}
