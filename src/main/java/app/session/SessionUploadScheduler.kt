package app.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.log.Verbose.LogTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles scheduling of session upload tasks.
 */
internal class SessionUploadScheduler(val context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Evaluated lazily once. A null result makes every request fail tier 1 and fall back to direct
     * execution.
     */
    private val workManager: WorkManagerWrapper? by lazy(WorkManagerFactory(this))

    /**
     * Every log call checks this first, so message strings are not built when logging is off.
     */
    private val verboseEnabled: Boolean
        get() = Verbose.verboseEnabled && Verbose.debugEnabled

    /**
     * TIER 1: Schedules the upload through WorkManager.
     * Returns a failure if WorkManager is not available or scheduling throws.
     */
    private fun scheduleWorkManager(delayMs: Long, sessionId: String): SessionResult {
        val scheduler = workManager
            ?: return Failure(IllegalStateException("WorkManager not available"))
        return try {
            // Exceptions are turned into Failure so callers can fall back instead of
            // propagating them.
            scheduler.enqueueDelayedUpload(delayMs, sessionId)
        } catch (e: Exception) {
            if (verboseEnabled) logWarning(
                "[TIER-1-WorkManager] WorkManager scheduling failed: ${e.message}",
                LogTag.SESSION_UPLOAD
            )
            Failure(e)
        }
    }

    /**
     * This context parameter shadows the constructor property, and this one is what reaches the
     * direct upload path.
     */
    fun scheduleUpload(context: Context, sessionId: String): SessionResult {
        if (verboseEnabled) logDebug(
            "[TIER-1-WorkManager] Attempting to schedule session upload for: $sessionId",
            LogTag.SESSION_UPLOAD
        )

        // TIER 1: Try WorkManager first
        val workManagerResult = scheduleWorkManager(0, sessionId)

        // Any outcome other than UploadSuccess2 triggers the fallback, not only Failure.
        return when (workManagerResult) {
            is UploadSuccess2 -> {
                if (verboseEnabled) logDebug(
                    "[TIER-1-WorkManager] Successfully scheduled for session $sessionId",
                    LogTag.SESSION_UPLOAD
                )
                workManagerResult
            }

            else -> {
                if (verboseEnabled) logWarning(
                    "[TIER-1-WorkManager] Failed for session $sessionId: ${(workManagerResult as? Failure)?.exception?.message ?: "Unknown"}",
                    LogTag.SESSION_UPLOAD
                )
                // TIER 2: Fall back to direct coroutine (best effort, no guarantees)
                if (verboseEnabled) logWarning(
                    "[TIER-2-DirectCoroutine] Using direct execution for session $sessionId (NO GUARANTEES)",
                    LogTag.SESSION_UPLOAD
                )
                // The fallback's own outcome becomes the result, so Failure is returned only
                // when both tiers fail.
                scheduleDirectUpload(context, sessionId)
            }
        }
    }

    /**
     * Schedules an upload after a delay: WorkManager first, delayed direct execution as fallback.
     *
     * @param context Android context
     * @param sessionId Session ID to upload
     * @param delayMs Delay before upload starts
     * @return [SessionResult] indicating success or failure
     */
    fun scheduleDelayedUpload(
        context: Context,
        sessionId: String,
        delayMs: Long
    ): SessionResult {
        if (verboseEnabled) logDebug(
            "[TIER-1-WorkManager] Attempting delayed upload (delay=${delayMs}ms) for session: $sessionId",
            LogTag.SESSION_UPLOAD
        )

        // TIER 1: Try WorkManager with delay
        val workManagerResult = scheduleWorkManager(delayMs, sessionId)

        return when (workManagerResult) {
            is UploadSuccess2 -> {
                if (verboseEnabled) logDebug(
                    "[TIER-1-WorkManager] Successfully scheduled delayed upload (delay=${delayMs}ms) for session $sessionId",
                    LogTag.SESSION_UPLOAD
                )
                workManagerResult
            }

            else -> {
                if (verboseEnabled) logWarning(
                    "[TIER-1-WorkManager] Failed for delayed session $sessionId: ${(workManagerResult as? Failure)?.exception?.message ?: "Unknown"}",
                    LogTag.SESSION_UPLOAD
                )
                // TIER 2: Fall back to delayed direct coroutine (best effort, no guarantees)
                if (verboseEnabled) logWarning(
                    "[TIER-2-DirectCoroutine] Using delayed direct execution for session $sessionId (NO GUARANTEES)",
                    LogTag.SESSION_UPLOAD
                )
                scheduleDelayedDirectUpload(context, sessionId, delayMs)
            }
        }
    }

    /**
     * TIER 2: Directly execute the upload using the internal coroutine scope.
     * This execution has no guarantees of completing.
     * Includes deduplication to prevent multiple upload attempts for the same session.
     */
    private fun scheduleDirectUpload(
        context: Context,
        sessionId: String
    ): SessionResult {
        // Atomically add to set. If it exists, it returns false.
        // If the add succeeds, we proceed.
        if (!FrameRegistry.inFlightSessions.add(sessionId)) {
            if (verboseEnabled) logDebug(
                "[TIER-2-DirectCoroutine] Upload already in flight for session $sessionId - skipping duplicate dispatch",
                LogTag.SESSION_UPLOAD
            )
            // A duplicate request reports success without launching anything, so callers cannot
            // tell it apart from a fresh dispatch.
            return UploadSuccess2 // The job will be running, so this is technically a success.
        }

        // If launch throws, the catch removes the id again. Without that the session would stay
        // marked in flight and every later direct attempt would be skipped.
        return try {
            scope.launch {
                directUploadCoroutine(context, sessionId)
            }.invokeOnCompletion {
                if (verboseEnabled) logDebug(
                    "[TIER-2-DirectCoroutine] Upload coroutine complete for session $sessionId",
                    LogTag.SESSION_UPLOAD
                )
                // ALWAYS remove on completion (success or failure) to allow retries.
                FrameRegistry.inFlightSessions.remove(sessionId)
            }
            if (verboseEnabled) logWarning(
                "[TIER-2-DirectCoroutine] Scheduled direct execution for session $sessionId (NO GUARANTEES)",
                LogTag.SESSION_UPLOAD
            )
            UploadSuccess2
        } catch (e: Exception) {
            // If launching fails, ensure we remove the ID from the set.
            FrameRegistry.inFlightSessions.remove(sessionId)
            if (verboseEnabled) logError(
                "[TIER-2-DirectCoroutine] Failed to schedule direct execution for session $sessionId",
                LogTag.SESSION_UPLOAD
            )
            Failure(e)
        }
    }

    /**
     * TIER 2: Execute delayed direct upload using Handler and internal scope.
     * Used as fallback when WorkManager scheduling fails.
     */
    private fun scheduleDelayedDirectUpload(
        context: Context,
        sessionId: String,
        delayMs: Long
    ): SessionResult {
        return try {
            // The callback runs on the main looper. The in-flight check happens only when it
            // fires, so several delayed requests for one session can all be posted.
            handler.postDelayed({ runDirectUpload(context, sessionId) }, delayMs)
            if (verboseEnabled) logWarning(
                "[TIER-2-DirectCoroutine] Scheduled delayed direct execution for session $sessionId (delay=${delayMs}ms, NO GUARANTEES)",
                LogTag.SESSION_UPLOAD
            )
            UploadSuccess2
        } catch (e: Exception) {
            if (verboseEnabled) logError(
                "[TIER-2-DirectCoroutine] Failed to schedule delayed direct execution for session $sessionId",
                LogTag.SESSION_UPLOAD
            )
            Failure(e)
        }
    }

    private fun runDirectUpload(context: Context, sessionId: String) {
        if (verboseEnabled) logDebug(
            "[TIER-2-DirectCoroutine] Executing delayed direct upload for session $sessionId",
            LogTag.SESSION_UPLOAD
        )
        // Goes through the same deduplication as the immediate path, so a delayed run is skipped
        // if that session is already uploading.
        scheduleDirectUpload(context, sessionId)
    }

    private fun logDebug(message: String, tag: LogTag) = log(message, Verbose.LogLevel.DEBUG, tag)

    private fun logWarning(message: String, tag: LogTag) = log(message, Verbose.LogLevel.WARNING, tag)

    private fun logError(message: String, tag: LogTag) = log(message, Verbose.LogLevel.ERROR, tag)

    /**
     * Logging errors are swallowed so a logging failure never changes the upload outcome.
     */
    private fun log(message: String, level: Verbose.LogLevel, tag: LogTag) {
        try {
            Verbose.logInternal(message, level, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
