/*
 * Starts a recording session for a session context, but only when the recording anchor belongs to
 * the same local session. When it does, the context and anchor go to the service handler of the
 * recording session provider.
 */
package app.session

import android.app.Activity

import com.uxcam.screenaction.log.Verbose

internal class StartRecordingTask(
    private val sessionProvider: SessionInitializer,
    private val sessionContext: SessionContext,
    private val activity: Activity?,
    private val anchor: RecordingAnchor
) {
    fun run() {
        val stopHandler = sessionProvider.recordingSessionProvider()
        val currentContext = sessionContext
        val currentAnchor = anchor
        // A mismatched anchor aborts the start. An error is logged when verbose and debug logging
        // are both on, and no session is started.
        if (currentAnchor.localSessionId != currentContext.localSessionId) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                // Exceptions from logging are caught and printed, so logging cannot stop either
                // the start or the abort.
                try {
                    Verbose.logInternal(
                        "[RECORDING_SESSION_START] Anchor sessionId mismatch: anchor=${currentAnchor.localSessionId}, context=${currentContext.localSessionId}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[RECORDING_SESSION_START] local=${currentContext.localSessionId} anchorNs=${currentAnchor.monotonicNs} anchorRealtimeMs=${currentAnchor.realtimeMs}",
                    Verbose.LogLevel.DEBUG,
                    Verbose.LogTag.DEFAULT
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        stopHandler.serviceHandler.startRecordingSession(currentContext, currentAnchor)
    }
}
