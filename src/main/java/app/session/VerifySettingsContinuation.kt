package app.session

import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Verifies the app key, falling back to cached settings when the network is
 * disconnected or the verification call fails.
 */
internal class VerifySettingsContinuation(
    private val context: VerificationContext,
    private val repository: VerificationRepository2,
    private val appKey: String
) {

    /**
     * Returns live settings, cached settings or an error. A failing log call is printed and
     * skipped, so it never stops verification.
     */
    suspend fun invoke(): VerificationResult {
        val sessionInfo = context.sessionInfo
        // Missing session info counts as a NEW session. A missing backend id is logged as "N/A".
        val sessionStage = sessionInfo?.sessionStage ?: SessionStage.NEW
        val stageName = if (sessionStage == SessionStage.REVERIFY) "reverify" else "new"
        val sessionMode = if (sessionInfo?.needsReverify() == true) "offline" else "online"
        val sessionId = sessionInfo?.backendSessionId ?: "N/A"

        if (Verbose.verboseEnabled) {
            try {
                // Only the first 8 characters of the app key are logged. A shorter key is logged
                // whole.
                Verbose.logInternal(StringBuilder().append("[VERIFY_START] AppKey=").append(appKey.take(8)).append(" SessionStage=").append(stageName).append(" SessionMode=").append(sessionMode).append(" SessionId=").append(sessionId).append(" ForceRefresh=").append(context.forceRefresh).append(" NetworkStatus=").append(context.networkStatus).toString(), Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY)
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                val sessionCount = context.pendingCounts?.sessions ?: 0
                val videoCount = context.pendingCounts?.videos ?: 0
                val logCount = context.pendingCounts?.debugLogs ?: 0

                Verbose.logInternal("[VERIFY_CONTEXT] Environment=" + context.environment.type + " PendingSessions=" + sessionCount + " PendingVideos=" + videoCount + " PendingDebugLogs=" + logCount, Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }

        // Disconnected outside REVERIFY: fall back to cached settings
        if (context.networkStatus == NetworkState.DISCONNECTED && sessionStage != SessionStage.REVERIFY) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(StringBuilder().append("[VERIFY_NETWORK_ERROR] AppKey=").append(appKey.take(8)).append(" SessionStage=").append(stageName).append(" SessionMode=").append(sessionMode).append(" SessionId=").append(sessionId).append(" NetworkStatus=DISCONNECTED AttemptingCacheFallback=true").toString(), Verbose.LogLevel.ERROR, Verbose.LogTag.VERIFY)
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }
            }

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[VERIFY_NETWORK_ERROR] Network disconnected - attempting cache fallback", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }
            }
            // Outside REVERIFY no network call is made. Cached settings are returned, or
            // NETWORK_ERROR if there is no cache.
            return repository.getCachedVerification(appKey) ?: VerificationError(ErrorKind.NETWORK_ERROR, "No network connectivity and no cached settings available", true, null)
        }

        // REVERIFY while disconnected: still attempt the network call
        if (context.networkStatus == NetworkState.DISCONNECTED) {
            // REVERIFY goes on to the network call even when the probe reports DISCONNECTED.
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("[VERIFY_PROBE_DISCONNECTED] SessionStage=" + stageName + " SessionId=" + sessionId + " attempting network call anyway (probe unreliable for backgrounded processes)", Verbose.LogLevel.WARNING, Verbose.LogTag.VERIFY)
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }
            }
        }

        // Convert callback-based verify() to coroutine
        val response = suspendCancellableCoroutine<VerificationResult> { cont ->
            val completed = AtomicBoolean(false)

            // The callback and the cancellation handler get the same completed flag. The handler
            // is registered after verify() has been started.
            repository.verify(OnceResultCallback(completed, cont), context, appKey)

            cont.invokeOnCancellation(ErrorFlagSetter(completed))
        }

        // Handle cache fallback
        when (response) {
            is VerificationSuccess -> return response

            is VerificationError -> {
                // Unless the error is PRECONDITION_FAILED, try cache
                if (response.reason != ErrorKind.PRECONDITION_FAILED) {
                    // Any error except PRECONDITION_FAILED is replaced by cached settings when a
                    // cache entry exists. PRECONDITION_FAILED is never masked by the cache.
                    val cached = repository.getCachedVerification(appKey)
                    if (cached != null) {
                        if (Verbose.verboseEnabled) {
                            try {
                                Verbose.logInternal(StringBuilder().append("[VERIFY_CACHE_FALLBACK] AppKey=").append(appKey.take(8)).append(" Using cached settings after failure").toString(), Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY)
                            } catch (ignored: Exception) {
                                ignored.printStackTrace()
                            }
                        }

                        return cached
                    }

                }
            }
        }

        // Reached only for PRECONDITION_FAILED, or for another error when no cache exists.
        return response
    }
}
