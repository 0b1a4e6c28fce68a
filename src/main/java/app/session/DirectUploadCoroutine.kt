/*
 * Runs one session's upload through a fresh SessionUploadExecutor and logs the start only when
 * both verbose and debug logging are on. If executeUpload throws an Exception, the same executor
 * instance marks the session for retry. That retry call is not guarded, so a failure inside
 * markReadyForRetry propagates to the caller.
 */
package app.session

import android.content.Context
import com.uxcam.screenaction.log.Verbose

internal suspend fun directUploadCoroutine(
    context: Context,
    sessionId: String
) {
    if (Verbose.verboseEnabled) {
        if (Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[TIER-2-DirectCoroutine] Executing direct upload for session $sessionId",
                    Verbose.LogLevel.DEBUG,
                    Verbose.LogTag.SESSION_UPLOAD
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // One executor serves both the upload attempt and the retry marking in the catch block.
    val executor = SessionUploadExecutor(context)
    try {
        executor.executeUpload(sessionId)
    } catch (e: Exception) {
        // Unexpected failure: log it and mark the session ready for retry.
        if (Verbose.verboseEnabled) {
            if (Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[TIER-2-DirectCoroutine] Direct upload failed unexpectedly for session $sessionId: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.SESSION_UPLOAD
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        executor.markReadyForRetry(sessionId)
    }
}
