/*
 * Re-verifies upload sessions one at a time through a SessionReverifier and collects the backend
 * session IDs it returns, keyed by local session ID. Sessions that already hold a backend ID are
 * skipped. Each other session is sent with the shared token, and a non-empty result is kept. A
 * failure on one session is logged and the loop continues, while cancellation is rethrown so the
 * calling coroutine stops.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException

internal class ReverifyBatchJob(
    private val sessions: List<UploadSession>,
    private val reverifier: SessionReverifier,
    private val token: String
) {
    suspend fun run(): Map<String, String> {
        // Holds only successful results. Skipped sessions, sessions that returned null or empty,
        // and sessions that threw have no entry. With 3 sessions where one succeeds, the map has 1
        // entry and the final log reads 1/3.
        val resolved = mutableMapOf<String, String>()

        val offlineCount = sessions.count { !it.hasBackendSessionId() }

        log(Verbose.LogLevel.INFO) {
            "Starting batch re-verification: $offlineCount sessions with backend ID needing re-verification"
        }
        for (session in sessions) {
            try {
                val needsVerification = !session.hasBackendSessionId()
                val hasBackendId = session.hasBackendSessionId()

                if (!needsVerification && hasBackendId) {
                    log(Verbose.LogLevel.WARNING) {
                        "Session ${session.localSessionId} is already ready for upload, skipping re-verification"
                    }
                    continue
                }

                if (!needsVerification && !hasBackendId) {
                    log(Verbose.LogLevel.ERROR) {
                        "Session ${session.localSessionId} is neither offline nor needs re-verification - unexpected state!"
                    }
                    continue
                }

                val reason = if (!session.hasBackendSessionId()) {
                    "offline (no backend ID)"
                } else {
                    "has backend ID '${session.backendSessionId}', needs re-verification"
                }

                log(Verbose.LogLevel.DEBUG) {
                    "Re-verifying session ${session.localSessionId}: $reason"
                }

                // A throw here other than cancellation is caught below and affects only this session.
                val backendSessionId = reverifier.reverify(token, session)

                // isNullOrEmpty treats both null and an empty string as a failed verification, so
                // neither is stored.
                if (!backendSessionId.isNullOrEmpty()) {
                    resolved[session.localSessionId] = backendSessionId
                    log(Verbose.LogLevel.INFO) {
                        "✓ Session ${session.localSessionId} → backend $backendSessionId"
                    }
                } else {
                    log(Verbose.LogLevel.WARNING) {
                        "Verification failed for session ${session.localSessionId} (empty or null backend ID)"
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not absorbed by the generic catch
                // below.
                throw e
            } catch (e: Exception) {
                log(Verbose.LogLevel.ERROR) {
                    " $e: Failed to re-verify session ${session.localSessionId}"
                }
                // Continue processing other sessions instead of failing entire batch
            }
        }

        log(Verbose.LogLevel.INFO) {
            "Batch re-verification complete: ${resolved.size}/${sessions.size} succeeded"
        }
        return resolved
    }

    // Logs under the default tag only when verbose debug logging is enabled
    private inline fun log(level: Verbose.LogLevel, message: () -> String) {
        val tag = Verbose.LogTag.DEFAULT
        // When either flag is off, the message lambda is never invoked, so no string is built.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                // An exception thrown while building or writing the message is printed and not
                // propagated, so logging does not abort the batch.
                Verbose.logInternal(message(), level, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
