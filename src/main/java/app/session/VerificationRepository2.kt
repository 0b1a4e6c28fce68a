/*
 * Obtains verified recording settings for an app key and reports the outcome as a
 * VerificationResult, either from a network verification request or from locally cached payloads.
 * verify does the core work. It tries a per-session cached response first, then checks
 * connectivity, then builds a form-encoded POST from the shared requestParams of the verifier's
 * client and enqueues it. Every outcome reaches the caller's VerifyResultListener through
 * onVerifyListener and VerifyResponseCallback. On network-like failures it falls back to the
 * app-keyed entry that cacheVerification writes, which getCachedVerification reads back without a
 * session id or upload tokens. verificationSettingsForContext turns the callback into a suspending
 * call, and reverifySession wraps it for a known backend session.
 */
package app.session

import android.content.Context
import app.network.NetworkUtils
import com.uxcam.UXCam
import com.uxcam.screenaction.log.Verbose
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

/**
 * Repository for verification API operations
 */
internal class VerificationRepository2(
    private val context: Context,
    private val uxConfigRepository: ConfigProvider,
    private val defaultEnvironmentProvider: DefaultEnvironmentProvider,
    private val apiServiceProvider: ApiServiceProvider = ApiServiceProvider(),
    private val requestBuilder: RequestBuilder = DeviceInfoProvider(
        context,
        defaultEnvironmentProvider,
        uxConfigRepository
    ),
    internal val verificationCache: ScreenPayloadParser = ScreenPayloadParser(context),
    private val contextBuilder: ContextBuilder
) {
    
    /**
     * Built on first use from the same dependencies the repository holds, so every call to verify
     * shares one SessionVerifier. It therefore also shares one verificationClient, whose
     * requestParams verify changes in place.
     */
    private val lazyApi by lazy {
        SessionVerifier(context, uxConfigRepository, defaultEnvironmentProvider, apiServiceProvider, requestBuilder)
    }

    /**
     * Cache verification response locally
     */
    fun cacheVerification(
        appKey: String,
        sessionId: String,
        response: VerificationSuccess
    ) {
        // A response without its raw JSON caches nothing, so the offline fallbacks keep whatever
        // an earlier call stored.
        val rawPayload = response.rawResponse ?: return
        // One timestamp serves both entries, so the app-keyed and session-keyed copies report the
        // same cache age.
        val now = System.currentTimeMillis()
        val entry =
            CachedVerificationEntry(createdAt = now, payload = rawPayload)

        // The app-keyed entry is overwritten on every call, so getCachedVerification sees the most
        // recent response stored for this app key, whichever session it came from.
        verificationCache.storage.putString(
            "verification_cache_app_${appKey.hashCode()}",
            JSONObject().apply {
                // The payload goes in as a nested JSON object and created_at as epoch
                // milliseconds; getCachedVerification uses them as entry.payload and
                // entry.createdAt.
                put("payload", entry.payload)
                put("created_at", entry.createdAt)
            }.toString()
        )

        // No session-keyed copy is written for an empty or "unknown-session" id. The response
        // itself is kept as verification_response_<id>, where a cancel reads its URL.
        if (sessionId.isNotEmpty() && sessionId != "unknown-session") {
            // The raw response is stored here as plain JSON text, the form verify parses back with
            // JSONObject under the same key.
            verificationCache.storage.putString("verification_response_$sessionId", rawPayload.toString())
            verificationCache.storage.putString(
                "verification_cache_session_${sessionId.hashCode()}",
                JSONObject().apply {
                    put("payload", entry.payload)
                    put("created_at", entry.createdAt)
                }.toString()
            )
        }
    }

    /**
     * Get cached verification response when network is unavailable.
     * The returned settings never carry a sessionId.
     */
    internal fun getCachedVerification(
        appKey: String
    ): VerificationSuccess? {
        // Look up the cached entry by appKey
        val entry = verificationCache.storage.getString("verification_cache_app_${appKey.hashCode()}")
            ?.let { ScreenPayloadParser.parsePayload(it) }

        // When nothing is stored for this app key, or parsePayload yields null, the result is
        // null, and verify's error path goes on to report a retryable failure.
        if (entry == null) {
            Verbose.logVerbose(
                Verbose.LogTag.VERIFY,
                Verbose.LogLevel.WARNING,
                "[CACHE_FALLBACK_MISS] AppKey=${appKey.take(8)} NoCache=true"
            )
            return null
        }

        // runCatching is inline, so the return statements inside leave getCachedVerification
        // directly. getOrNull supplies null only when a step throws, after the failure has been
        // logged twice.
        return runCatching {
            // Passing a null session id means the settings carry none even before the copy below.
            // A payload without a data object yields null here, and the whole lookup returns null.
            val baseSettings = parseBaseSettings(null, entry.payload)
            if (baseSettings == null) {
                return null
            }

            val dataObj = entry.payload.optJSONObject("data")
            val settingsObj = dataObj?.optJSONObject("settings")
            // optInt without a default gives 0 when a settings object exists but lacks the key;
            // the safe calls give null when there is no settings object.
            val fallbackMaxOfflineVideos = settingsObj?.optInt("maxOfflineVideos")
            // Non-positive limits become null, and only maxOfflineVideos falls back to the
            // settings value. Example: verifyLimits {maxPendingSessions: 0, maxOfflineVideos: -1}
            // with settings.maxOfflineVideos 5 gives VerifyLimits(maxPendingSessions = null,
            // maxOfflineVideos = 5). With no verifyLimits object, only the settings value is used.
            val verifyLimits = entry.payload.optJSONObject("verifyLimits")?.let { limits ->
                VerifyLimits(
                    maxPendingSessions = limits.optInt(
                        "maxPendingSessions",
                        0
                    ).takeIf { it > 0 },
                    maxOfflineVideos = limits.optInt("maxOfflineVideos", 0)
                        .takeIf { it > 0 } ?: fallbackMaxOfflineVideos
                )
            } ?: VerifyLimits(maxOfflineVideos = fallbackMaxOfflineVideos)

            // Age is measured from the createdAt stored by cacheVerification and is used only in
            // the log line.
            val cacheAge = System.currentTimeMillis() - entry.createdAt
            Verbose.logVerbose(
                Verbose.LogTag.VERIFY,
                Verbose.LogLevel.INFO,
                "[CACHE_FALLBACK_SUCCESS] AppKey=${appKey.take(8)} " +
                        "RecordingEnabled=${baseSettings.recordingEnabled} " +
                        "UploadEnabled=${baseSettings.uploadEnabled} " +
                        "MaxOfflineVideos=${verifyLimits.maxOfflineVideos} " +
                        "SessionIdCleared=true " +
                        "CacheAge=${cacheAge}ms"
            )

            // Upload tokens and the raw response are always null in this result. reverifySession
            // turns such a fallback into a retryable network error, and verify's onError passes an
            // empty JSONObject in place of the raw response.
            return VerificationSuccess(
                settings = baseSettings.copy(
                    sessionId = null // never attach a session to offline recording
                ),
                uploadTokens = null,
                metadata = VerificationMetadata(
                    verifyLimits = verifyLimits,
                    isOfflineSession = true,
                    fallbackFromCache = true
                ),
                rawResponse = null
            )
        }.onFailure { error ->
            Verbose.logVerbose(
                Verbose.LogTag.VERIFY,
                Verbose.LogLevel.ERROR,
                "[CACHE_FALLBACK_ERROR] AppKey=${appKey.take(8)} " +
                        "Error=${error::class.java.simpleName} Message=${error.message}"
            )

            // The same failure is logged a second time under the default tag, so it shows up
            // without the verify tag.
            Verbose.logVerbose(
                Verbose.LogTag.DEFAULT,
                Verbose.LogLevel.ERROR,
                "[CACHE_FALLBACK_ERROR] Failed to extract cached settings: ${error.message}"
            )
        }.getOrNull()
    }

    /** Parse base settings (everything except offline fallback limiting). */
    internal fun parseBaseSettings(
        sessionId: String?,
        response: JSONObject
    ): VerifiedSettings? {
        // The data object is required. Settings come from data.settings, or from data itself when
        // there is no nested settings object.
        val dataObj = response.optJSONObject("data") ?: return null
        val settings = dataObj.optJSONObject("settings") ?: dataObj

        // Only videoQuality is read from the settings object; recordingEnabled, uploadEnabled and
        // logLevel always come from data. Missing keys default to true, true, 3 and 4, and the
        // whole response is kept as rawSettings.
        return VerifiedSettings(
            sessionId = sessionId,
            recordingEnabled = dataObj.optBoolean("recordingEnabled", true),
            uploadEnabled = dataObj.optBoolean("uploadEnabled", true),
            videoQuality = settings.optInt("videoQuality", 3),
            logLevel = dataObj.optInt("logLevel", 4),
            rawSettings = response
        )
    }

    /** Build a metadata-only session config (no verification HTTP call). */
    internal fun buildSessionConfig(
        response: JSONObject,
        verificationContext: VerificationContext
    ): VerificationMetadata {
        // Uses the same limit rules as getCachedVerification: non-positive verifyLimits entries
        // become null, and maxOfflineVideos falls back to data.settings.maxOfflineVideos.
        val dataObj = response.optJSONObject("data")
        val settings = dataObj?.optJSONObject("settings")
        val fallbackMaxOfflineVideos = settings?.optInt("maxOfflineVideos")

        val verifyLimits = response.optJSONObject("verifyLimits")?.let { limits ->
            VerifyLimits(
                maxPendingSessions = limits.optInt("maxPendingSessions", 0)
                    .takeIf { it > 0 },
                maxOfflineVideos = limits.optInt("maxOfflineVideos", 0)
                    .takeIf { it > 0 } ?: fallbackMaxOfflineVideos
            )
        } ?: VerifyLimits(maxOfflineVideos = fallbackMaxOfflineVideos)

        // verifiedAt is the time this metadata is built, not a time taken from the response.
        // isOfflineSession follows needsReverify and is false when the context carries no session
        // info.
        return VerificationMetadata(
            verifiedAt = System.currentTimeMillis(),
            ttlSeconds = 900L, // 15 minutes default
            verifyLimits = verifyLimits,
            isOfflineSession = verificationContext.sessionInfo?.needsReverify() ?: false
        )
    }

    /** Build grant-like data if upload credentials exist. */
    internal fun parseUploadCredentials(response: JSONObject): UploadTokens? {
        val dataObj = response.optJSONObject("data")
        // Credentials exist only when data.s3.data.body is an object. If any level is missing, the
        // method returns null, so no expiry or cancel URL is produced.
        val uploadData = dataObj?.optJSONObject("s3")
            ?.optJSONObject("data")
            ?.optJSONObject("body") ?: return null

        // Parse expiry from uploadData body if available
        val expiryKey = "X-Amz-Date"
        val expiresKey = "X-Amz-Expires"
        // optString gives an empty string when X-Amz-Date is absent. That empty string fails to
        // parse below, so the issue time falls back to the current time.
        val issuedStr = uploadData.optString(expiryKey)
        // The lifetime is in seconds and defaults to 3600 when the key is absent or not numeric.
        val expiresSec = uploadData.optLong(expiresKey,3600)
        // Shorten the S3 signature lifetime by 15 minutes
        val safetyBufferSec = 60 * 15
        // Example: a lifetime of 3600 s becomes 2700 s. A lifetime of 900 s or less, say 600, is
        // kept as is instead of dropping to zero or below.
        val adjustedExpiresSec =
            if (expiresSec > safetyBufferSec) expiresSec - safetyBufferSec else expiresSec

        // Parsed as UTC in the compact basic format of X-Amz-Date. A fresh formatter per call
        // means no SimpleDateFormat instance is shared between threads.
        val issuedTimeMs = try {
            SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(issuedStr)?.time ?: System.currentTimeMillis()
        } catch (_: Exception) {
            // Any parse failure, including an empty date, counts the signature as issued now.
            System.currentTimeMillis()
        }
        // Example: an adjusted 2700 s with issue time T ms gives expiresAt = T + 2,700,000 ms.
        val exp = (adjustedExpiresSec * 1000L) + issuedTimeMs

        // data is known to be present here, so a missing cancelledSessionUrl comes back from
        // optString as an empty string, not null.
        val cancelledSessionUrl = response.optJSONObject("data")
            ?.optString("cancelledSessionUrl")

        return UploadTokens(
            expiresAt = exp,
            cancelUrl = cancelledSessionUrl,
        )
    }

    /**
     * Re-verify an existing session to get fresh tokens
     * 
     * @param sessionId Existing session ID to re-verify
     * @param appKey Application key
     * @return VerificationResult with fresh tokens
     */
    suspend fun reverifySession(
        sessionId: String,
        appKey: String
    ): VerificationResult {
        // Use existing API structure but with explicit sessionId
        val verificationContext = run {
            val stage = SessionStage.NEW
            // The given id becomes backendSessionId; the logged IsOfflineSession is whatever
            // needsReverify reports for this info.
            val info = SessionInfo(backendSessionId = sessionId, sessionStage = stage)
            Verbose.logVerbose(
                Verbose.LogTag.VERIFY,
                Verbose.LogLevel.INFO,
                "[ENSURE_TOKENS_REVERIFY] SessionId=$sessionId AppKey=${appKey.take(8)} ForceRefresh=true IsOfflineSession=${info.needsReverify()}"
            )
            contextBuilder.buildReverificationContext(info)
        }

        // Run the verification call on the IO dispatcher
        val result = withContext(Dispatchers.IO) {
            // Runs on IO because verify reads SharedPreferences and checks connectivity
            // synchronously before it enqueues the request. The request's outcome later resumes
            // this coroutine from the listener.
            verificationSettingsForContext(
                verificationContext,
                appKey
            )
        }
        
        // Log result
        when (result) {
            is VerificationSuccess -> {
                Verbose.logVerbose(
                    Verbose.LogTag.VERIFY,
                    Verbose.LogLevel.INFO,
                    "[ENSURE_TOKENS_REVERIFY_SUCCESS] SessionId=$sessionId HasTokens=${result.uploadTokens != null}"
                )

                // A cache fallback without upload tokens is reported as a retryable network failure
                val verificationSuccess = result
                // getCachedVerification always leaves uploadTokens null, so any app-keyed cache
                // fallback that reaches here becomes the error below. A live success without
                // tokens is returned unchanged.
                if (verificationSuccess.metadata.fallbackFromCache &&
                    verificationSuccess.uploadTokens == null
                ) {
                    Verbose.logVerbose(
                        Verbose.LogTag.VERIFY,
                        Verbose.LogLevel.WARNING,
                        "[ENSURE_TOKENS_REVERIFY_DEGRADED] SessionId=$sessionId " +
                            "cache fallback carries no upload tokens; returning retryable network failure"
                    )
                    // This return leaves reverifySession early, so the caller never sees the
                    // degraded success.
                    return VerificationError(
                        reason = ErrorKind.NETWORK_ERROR,
                        message = "Offline at token re-verification; cached fallback has no upload tokens",
                        retryable = true
                    )
                }
            }

            is VerificationError -> {
                // Failures are only logged and then returned unchanged.
                Verbose.logVerbose(
                    Verbose.LogTag.VERIFY,
                    Verbose.LogLevel.ERROR,
                    "[ENSURE_TOKENS_REVERIFY_FAILED] SessionId=$sessionId Reason=${result.reason} Message=${result.message} Retryable=${result.retryable}"
                )

                Verbose.logVerbose(
                    Verbose.LogTag.DEFAULT,
                    Verbose.LogLevel.ERROR,
                    "[ENSURE_TOKENS_REVERIFY_FAILED] Re-verification failed for sessionId=$sessionId: ${result.message}"
                )
            }
        }
        
        return result
    }

    /**
     * Bridges the callback-based verify into a suspending call; each listener method resumes the
     * continuation with one result.
     */
    suspend fun verificationSettingsForContext(
        verificationContext: VerificationContext,
        appKey: String
    ): VerificationResult = suspendCancellableCoroutine { continuation ->
        verify(
            callback = object : VerifyResultListener {
                override fun onSuccess(
                    settings: VerifiedSettings,
                    sessionConfig: VerificationMetadata,
                    uploadTokens: UploadTokens?,
                    rawResponse: JSONObject
                ) {
                    // isActive is false once the coroutine is cancelled or already resumed, so a
                    // late or second callback is dropped instead of resuming twice, which would
                    // throw.
                    if (continuation.isActive) {
                        continuation.resume(
                            VerificationSuccess(
                                settings = settings,
                                uploadTokens = uploadTokens,
                                metadata = sessionConfig,
                                rawResponse = rawResponse
                            )
                        )
                    }
                }

                override fun onFailure(failure: VerificationError) {
                    if (continuation.isActive) {
                        // The listener's VerificationError becomes the result as is.
                        continuation.resume(failure)
                    }
                }
            },
            verificationContext = verificationContext,
            appKey = appKey
        )
    }
    
    /**
     * Extract error message from verification response
     */
    internal fun extractErrorMessage(response: JSONObject): String {
        // Every call logs this status=false line, whether or not the response carries an error
        // object.
        Verbose.logVerbose(
            Verbose.LogTag.DEFAULT,
            Verbose.LogLevel.ERROR,
            "[VERIFY_RESPONSE_ERROR] Received response status=false from verification endpoint"
        )
        
        val errorObj = response.optJSONObject("error")
        return if (errorObj != null) {
            // The default text is returned both when there is no error object and when the object
            // lacks a message key.
            val message = errorObj.optString("message", "Verification failed with unknown error")
            message
        } else {
            "Verification failed with unknown error"
        }
    }
    
    /**
     * Verify device settings and session configuration from server
     * This is an async operation that performs network IO
     *
     * Supports offline sessions:
     * - If verificationContext.sessionInfo is provided with backendSessionId:
     *   → Re-verification for offline session
     * - If verificationContext.sessionInfo is null or has no backendSessionId:
     *   → Create new session
     */
    fun verify(callback: VerifyResultListener, verificationContext: VerificationContext, appKey: String) {
        runCatching {
            lazyApi.verify(appKey)
        }
        // Passes successes and errors from VerifyResponseCallback on to the caller's listener; a
        // success without a raw response reaches onSuccess with an empty JSONObject.
        val responseCallback = VerifyResponseCallback({ result ->
            when (result) {
                is VerificationSuccess -> callback.onSuccess(
                    result.settings, result.metadata, result.uploadTokens, result.rawResponse ?: JSONObject()
                )
                is VerificationError -> callback.onFailure(result)
            }
        }, this@VerificationRepository2, verificationContext, appKey)
        val onVerifyListener =
            object : UploadCallback {
                // A response body goes through VerifyResponseCallback as well: it takes the new
                // session's id from the response and caches the verification for the fallbacks.
                override fun onProgress(body: JSONObject, bytesWritten: Long, contentLength: Long) =
                    responseCallback.onProgress(body, bytesWritten, contentLength)
                // An HTTP error status becomes a failure as VerifyResponseCallback judges it (a 5xx
                // first tries the app-keyed cache; 401 and 403 are not retryable).
                override fun onResponse(response: Response) = responseCallback.onResponse(response)

                // Every transport failure ends here, including the no-connection check and
                // exceptions thrown while the request is built below.
                override fun onError(errorMessage: IOException) {
                    UxLogger.logError("verificationFailed", mapOf("reason" to errorMessage.message))

                    // Check if this is a network-related error - try cache fallback
                    if (isNetworkError(errorMessage)) {
                        Verbose.logVerbose(
                            Verbose.LogTag.VERIFY,
                            Verbose.LogLevel.WARNING,
                            "[VERIFY_NETWORK_ERROR] Network error detected, attempting cache fallback"
                        )

                        // Try to get previous app verification settings
                        val cachedResponse = getCachedVerification(
                            appKey = appKey
                        )

                        // A hit reports success with the cached settings and metadata: no session
                        // id, isOfflineSession and fallbackFromCache set, no upload tokens, and an
                        // empty JSONObject as the raw response.
                        if (cachedResponse != null) {
                            Verbose.logVerbose(
                                Verbose.LogTag.VERIFY,
                                Verbose.LogLevel.INFO,
                                "[VERIFY_CACHE_HIT] Using cached verification for offline operation"
                            )

                            // Return cached response with offline flag
                            callback.onSuccess(
                                settings = cachedResponse.settings,
                                sessionConfig = cachedResponse.metadata,
                                uploadTokens = null,
                                rawResponse = cachedResponse.rawResponse ?: JSONObject()
                            )
                            // Returning here keeps onFailure from also being called, so the
                            // listener hears one outcome from this path.
                            return
                        } else {
                            Verbose.logVerbose(
                                Verbose.LogTag.VERIFY,
                                Verbose.LogLevel.WARNING,
                                "[VERIFY_CACHE_MISS] No cached verification available"
                            )
                        }
                    }

                    // Non-network error or no fallback available
                    callback.onFailure(VerificationError(
                        reason = ErrorKind.NETWORK_ERROR,
                        message = errorMessage.message ?: "Network error during verification",
                        retryable = true
                    ))
                }
            }
        // Use the sessionId passed in verificationContext
        val oldSessionId = verificationContext.sessionInfo?.backendSessionId
        // Send debug log only if not reverify
        val sendDebugLog = verificationContext.sessionInfo?.sessionStage != SessionStage.REVERIFY
        // The shared client from the lazily built verifier; its context, requestParams and
        // pendingCounts drive the rest of this method.
        val verificationClient = lazyApi.verificationClient

        // Log repository verification start
        val sessionType =
            if (oldSessionId != null && oldSessionId.isNotEmpty()) "offline_session" else "new_session"
        // A null id logs N/A. An empty id logs as new_session but still takes the session-cache
        // and re-verify branches below, which test only for null.
        val sessionIdInfo = oldSessionId ?: "N/A"
        Verbose.logVerbose(
            Verbose.LogTag.VERIFY,
            Verbose.LogLevel.INFO,
            "[REPO_VERIFY_START] AppKey=${appKey.take(8)} " +
                    "Type=$sessionType " +
                    "SessionId=$sessionIdInfo " +
                    "SendDebugLog=$sendDebugLog"
        )

        // Check if we have a cached verification response for this session
        val cachedResponse = if (oldSessionId != null) {
            // This session cache lives in "UXCamPreferences" under
            // verification_response_<sessionId>, beside the app- and session-keyed entries that
            // cacheVerification writes.
            val db =
                verificationClient.context?.getSharedPreferences(
                    "UXCamPreferences",
                    Context.MODE_PRIVATE
                )
            // The same key that cacheVerification writes for a session id, read here from the
            // UXCamPreferences file.
            val key = "verification_response_$oldSessionId"
            // A null client context reads as an empty string, so the lookup counts as a miss.
            val json = if (db == null) "" else db.getString(key, null)

            if (!json.isNullOrEmpty()) {
                try {
                    val parsed = JSONObject(json)
                    // Only entries that VerificationRepository.isCachedResponseValid accepts are
                    // used. Rejected or unparseable entries fall through to the network request.
                    val isValid = VerificationRepository.isCachedResponseValid(parsed)
                    if (isValid) parsed else null
                } catch (e: Exception) {
                    Verbose.logVerbose(
                        Verbose.LogTag.DEFAULT,
                        Verbose.LogLevel.WARNING,
                        "Failed to parse cached response: ${e.message}"
                    )
                    null
                }
            } else {
                null
            }
        } else {
            null
        }

        if (cachedResponse != null) {
            // Use cached response and propagate its raw payload
            Verbose.logVerbose(
                Verbose.LogTag.VERIFY,
                Verbose.LogLevel.INFO,
                "[REPO_CACHE_HIT] SessionId=$oldSessionId " +
                        "Type=$sessionType " +
                        "Source=PreferenceHelper"
            )
            Verbose.logVerbose(
                Verbose.LogTag.DEFAULT,
                Verbose.LogLevel.DEBUG,
                "[REPO_CACHE_HIT] Using cached verification response, bypassing network call"
            )
            // The cached JSON goes through the same onProgress path as a live response body, with
            // zero byte counts, and no request is sent.
            onVerifyListener.onProgress(cachedResponse, 0L, 0L)
            return
        } else{
            if (oldSessionId != null) {
                Verbose.logVerbose(
                    Verbose.LogTag.VERIFY,
                    Verbose.LogLevel.INFO,
                    "[REPO_CACHE_MISS] SessionId=$oldSessionId " +
                            "Proceeding with network verification"
                )
            }
        }

        // Because this check runs after the session cache lookup, a cached session response is
        // served even without connectivity. Otherwise a missing connection ends the call here.
        if (!NetworkUtils.isConnected(verificationClient.context, true)) {
            UxLogger.logError("could not start verification: no internet", null)
            Verbose.logVerbose(
                Verbose.LogTag.VERIFY,
                Verbose.LogLevel.ERROR,
                "[REPO_NETWORK_ERROR] AppKey=${appKey.take(8)} Type=$sessionType " +
                        "SessionId=$sessionIdInfo Error=NoInternetConnection Result=FAILURE"
            )
            Verbose.logVerbose(
                Verbose.LogTag.DEFAULT,
                Verbose.LogLevel.WARNING,
                "[REPO_NETWORK_ERROR] No internet connection, aborting verification"
            )
            // The message contains "no internet", which isNetworkError matches, so this tries the
            // app-keyed cache fallback before failing.
            onVerifyListener.onError(IOException("No internet connection"))
            return
        }

        // requestParams lives on the shared client, so these puts persist across calls, and this
        // appKey replaces any earlier one.
        verificationClient.requestParams.put("appKey", appKey)
        val pendingCounts = verificationClient.pendingCounts
        // The counts are refreshed before they are read, so the request reports the current
        // pending numbers.
        pendingCounts.refreshStorageStats()
        // Only the first two Triple components are destructured, so the legacy count is never sent.
        val (sessionsPendingOnDevice, videosPendingOnDevice) = Triple(
            pendingCounts.uploadCount,
            pendingCounts.crashCount,
            pendingCounts.legacyCount
        )
        // The upload count is sent as sessionsPendingOnDevice and the crash count as
        // videosPendingOnDevice.
        verificationClient.requestParams.put("sessionsPendingOnDevice", sessionsPendingOnDevice)
        verificationClient.requestParams.put("videosPendingOnDevice", videosPendingOnDevice)

        val formBuilder = FormBody.Builder()
        if (oldSessionId != null) {
            // The session id becomes the first form field; all params added later follow it.
            formBuilder.add("sessionId", oldSessionId)
            val db =
                verificationClient.context?.getSharedPreferences(
                    "UXCamPreferences",
                    Context.MODE_PRIVATE
                )
            // Request params stored for this session on an earlier verification
            val cachedParams = try {
                // Params are stored under the bare session id in the same preferences file. A
                // missing value or a null context gives an empty object, and unparseable text
                // falls to the catch.
                val raw = if (db == null) "" else db.getString(oldSessionId, null)
                if (!raw.isNullOrEmpty()) JSONObject(raw) else JSONObject()
            } catch (e: Exception) {
                Verbose.logVerbose(
                    Verbose.LogTag.DEFAULT,
                    Verbose.LogLevel.ERROR,
                    "Failed to get cached params: ${e.message}"
                )
                JSONObject()
            }
            val hasCachedParams = cachedParams.length() > 0
            if (hasCachedParams) {
                // A non-empty stored object replaces requestParams entirely, so the appKey and
                // pending counts set above are sent only if it holds them. The replacement stays
                // on the shared client for later calls.
                verificationClient.requestParams = cachedParams
            }
            Verbose.logVerbose(
                Verbose.LogTag.VERIFY,
                Verbose.LogLevel.INFO,
                "[REPO_REVERIFY] SessionId=$oldSessionId HasCachedParams=$hasCachedParams " +
                        "ParamCount=${verificationClient.requestParams.length()}"
            )
            Verbose.logVerbose(
                Verbose.LogTag.DEFAULT,
                Verbose.LogLevel.DEBUG,
                "[REPO_REVERIFY] Re-verification for offline session"
            )
        } else {
            if (Verbose.debugEnabled) {
                Verbose.logVerbose(
                    Verbose.LogTag.VERIFY,
                    Verbose.LogLevel.INFO,
                    "[REPO_NEW_SESSION] ParamCount=${verificationClient.requestParams.length()}"
                )
            }
            Verbose.logVerbose(
                Verbose.LogTag.DEFAULT,
                Verbose.LogLevel.DEBUG,
                "[REPO_NEW_SESSION] New session verification"
            )
        }

        // Every param is sent through toString, so nested JSON values go out as JSON text.
        for (key in verificationClient.requestParams.keys()) {
            formBuilder.add(key, verificationClient.requestParams.get(key).toString())
        }
        // These are read after any replacement, so they log what is actually sent, with 0 when a
        // count is missing.
        val pendingSessions = verificationClient.requestParams.optInt("sessionsPendingOnDevice", 0)
        val pendingVideos = verificationClient.requestParams.optInt("videosPendingOnDevice", 0)
        val eventParams = HashMap<String, String>()
        eventParams["oldSessionId"] = oldSessionId ?: "null"
        eventParams["appKey"] = appKey
        // The library's pending upload count at call time, kept apart from the counts in the form.
        eventParams["pendingSessionCount"] = UXCam.pendingUploads().toString()
        UxLogger.logError("verificationStarted", eventParams)
        if (Verbose.debugEnabled) {
            Verbose.logVerbose(
                Verbose.LogTag.VERIFY,
                Verbose.LogLevel.INFO,
                "[REPO_API_CALL] AppKey=${appKey.take(8)} Type=$sessionType SessionId=$sessionIdInfo " +
                        "PendingSessions=$pendingSessions PendingVideos=$pendingVideos"
            )
        }

        val verifyService = verificationClient.verifyService
        try {
            // The app key yields both the request URL and the tag handed to VerifyCallback.
            val (url, requestTag) = ResourceKeyHasher.computeChecksums(appKey)
            val formBody = formBuilder.build()
            // Wrapped in runCatching, so a failure while building the log line cannot stop the
            // request.
            runCatching {
                // Example: fields sessionId=s1 and appKey=abcdefghijkl log as
                // "sessionId=s1&appKey=abcdefgh". Values are joined unencoded, unlike in the real
                // form body.
                val requestBody = buildString {
                    for (i in 0 until formBody.size) {
                        if (i > 0) {
                            append('&')
                        }
                        val name = formBody.name(i)
                        val value = formBody.value(i)
                        append(name)
                        append('=')
                        // The app key is shortened as in the other log lines
                        append(if (name == "appKey") value.take(8) else value)
                    }
                }
                Verbose.logVerbose(
                    Verbose.LogTag.VERIFY,
                    Verbose.LogLevel.INFO,
                    "Verification request -> url: $url, body: $requestBody"
                )
            }
            // A fresh BooleanRef is made for each request, so no flag is shared between calls.
            val requestCallback = VerifyCallback(
                kotlin.jvm.internal.Ref.BooleanRef(),
                requestTag,
                verifyService,
                formBody,
                onVerifyListener
            )
            val request = Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build()
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            // enqueue returns at once; the response or transport error arrives later on OkHttp's
            // dispatcher thread through requestCallback.
            verifyService.network.client.newCall(request).enqueue(requestCallback)
        } catch (e: Exception) {
            // Catches any exception thrown before enqueue, such as Request.Builder rejecting an
            // invalid URL. IOException(cause) takes cause.toString() as its message, so
            // isNetworkError matches against the class name plus the message.
            onVerifyListener.onError(IOException(e))
        }
    }

    /**
     * Check if the error is network-related
     */
    private fun isNetworkError(exception: IOException): Boolean {
        // A null message becomes empty, which leaves only the type checks. Example: "Failed to
        // connect to host" matches by text and a SocketTimeoutException matches by type. An
        // SSLHandshakeException saying "Handshake failed" matches neither, so it fails without
        // trying the cache.
        val message = exception.message?.lowercase() ?: ""

        // Check for common network error patterns
        return message.contains("timeout") ||
                message.contains("failed to connect") ||
                message.contains("unable to resolve host") ||
                message.contains("network") ||
                message.contains("connection refused") ||
                message.contains("no internet") ||
                message.contains("unreachable") ||
                exception is java.net.UnknownHostException ||
                exception is java.net.SocketTimeoutException ||
                exception is java.net.ConnectException
    }

}

/** Logs [message] (with [error], if any) through Verbose when verbose logging is on. */
private fun Verbose.Companion.logVerbose(
    tag: Verbose.LogTag,
    level: Verbose.LogLevel,
    message: String,
    error: Throwable? = null
) {
    // Nothing is logged unless verboseEnabled is set. An error is appended as ": <error>", and the
    // Verbose.logVerbose calls in this file resolve to this private extension.
    if (verboseEnabled) logInternal(if (error == null) message else "$message: $error", level, tag)
}
