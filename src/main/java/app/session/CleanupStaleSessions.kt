/*
 * Runs a one-off sweep over the loader's sessionStates map after a fixed wait. Stale keys are
 * collected in one pass and removed in a second, each removal in its own try, so one failure does
 * not stop the rest. cancelJob is then cleared under jobLock, and the worker restart check runs
 * inside that same lock.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import kotlin.concurrent.withLock
import kotlinx.coroutines.delay

/**
 * After a five minute delay, removes cancelled or failed session states that finished
 * more than five minutes ago, then clears the cleanup job and calls ensureWorkerRunning
 * while unfinished sessions remain.
 */
internal suspend fun ConfigLoader.cleanupStaleSessions() {
    // The wait is five minutes in milliseconds, and cancelling the calling coroutine here ends the
    // sweep before anything is removed.
    delay(300_000L)

    // One timestamp, taken after the wait, is used for every entry. For example, an entry
    // completed at 1,000 is stale only once cutoff exceeds 301,000.
    val cutoff = System.currentTimeMillis()
    // Entries with a null completedAtMs, or in any state other than CANCELLED or FAILED, are kept.
    val staleIds = sessionStates.entries
        .filter { (_, entry) ->
            entry.completedAtMs?.let { completedAt ->
                (cutoff - completedAt) > 300_000L &&
                (entry.state == CancelPhase.CANCELLED || entry.state == CancelPhase.FAILED)
            } ?: false
        }
        .map { it.key }

    var cleaned = 0
    for (sessionId in staleIds) {
        try {
            sessionStates.remove(sessionId)
            cleaned++
            val tag = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "[CANCEL_GATEWAY] Cleaned up session state: $sessionId",
                        Verbose.LogLevel.DEBUG,
                        tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            val tag = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.Companion.logInternal(
                        "[CANCEL_GATEWAY] Error cleaning up session $sessionId: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    if (cleaned > 0) {
        val tag = Verbose.LogTag.SESSION
        if (Verbose.verboseEnabled) {
            try {
                Verbose.Companion.logInternal(
                    "[CANCEL_GATEWAY] Cleaned up $cleaned completed sessions",
                    Verbose.LogLevel.INFO,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    jobLock.withLock {
        cancelJob = null
        // A null completedAtMs marks a session as unfinished, so the worker is restarted to handle
        // it.
        if (sessionStates.values.any { it.completedAtMs == null }) {
            ensureWorkerRunning()
        }
    }
}
