/*
 * Stops a recording session in a fixed order: it checks that the stop anchor belongs to the
 * session, cancels periodic writing, stops video capture when screen recording is on, stops the
 * session's http client entry, and then optionally builds the data file and triggers upload. Each
 * try-wrapped step logs its failure when verbose and debug logging are on, and the later steps
 * still run.
 */
package app.session

import com.uxcam.Backstop
import com.uxcam.screenaction.log.Verbose

internal class RecordingStopHandler(
    val serviceHandler: Backstop,
    private val periodicDataWriter: TrackSlot,
) {

    /**
     * crashLog and stopViaTransition are only passed on to the service handler, and skipDataUpload
     * suppresses only the final step.
     */
    internal fun stopRecording(
        stopAnchor: StopAnchor,
        sessionContext: SessionContext,
        crashLog: String,
        stopViaTransition: Boolean,
        skipDataUpload: Boolean,
    ) {
        // A mismatched anchor targets another session, so nothing is torn down; for example,
        // anchor id A with context id B returns after at most one error log.
        if (stopAnchor.localSessionId != sessionContext.localSessionId) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                // Logging failures are caught and printed, so they cannot abort the stop.
                try {
                    Verbose.logInternal(
                        "[RECORDING_SESSION_STOP] StopAnchor sessionId mismatch: " +
                            "anchor=${stopAnchor.localSessionId}, context=${sessionContext.localSessionId}",
                        Verbose.LogLevel.ERROR,
                        tag,
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }

        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[RECORDING_SESSION_STOP] local=${sessionContext.localSessionId} stopNs=${stopAnchor.monotonicNs} stopRelativeMs=${stopAnchor.relativeMs} skipUpload=$skipDataUpload",
                    Verbose.LogLevel.DEBUG,
                    tag,
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            // A null track skips cancel, and a cancel that throws is logged while the stop
            // continues.
            periodicDataWriter.track?.cancel()
        } catch (e: Exception) {
            val errorTag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[RECORDING_SESSION_STOP] periodicDataWriter.stop failed: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        errorTag,
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }

        try {
            // Recording state is read from the shared container at stop time, and any exception
            // here, including one from the lookup, is logged under the screen-recording tag.
            val detectFeatureConfig = ServiceContainer.getInstance().recordingState
            // Video capture is stopped only when the session records the screen.
            if (detectFeatureConfig.screenRecordingEnabled) {
                serviceHandler.stopVideoCaptureAt(stopAnchor, stopViaTransition)
            }
        } catch (e: Exception) {
            Verbose.debugE(
                { "[RECORDING_SESSION_STOP] stopVideoCaptureAt failed: ${e.message}" },
                Verbose.LogTag.SCREEN_RECORDING,
            )
        }
        // The session's debug log writer is closed before its folder is handed to upload.
        ServiceContainer.getInstance().httpClient.stop(sessionContext.localSessionId)
        // When skipDataUpload is true, teardown still happens but no data file is written and no
        // upload is triggered.
        if (!skipDataUpload) {
            try {
                serviceHandler.createDataFileAndTriggerUpload(
                    crashLog,
                    stopViaTransition,
                    sessionContext,
                    stopAnchor,
                )
            } catch (e: Exception) {
                val errorTag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[RECORDING_SESSION_STOP] createDataFileAndTriggerUpload failed: ${e.message}",
                            Verbose.LogLevel.ERROR,
                            errorTag,
                        )
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
        }
    }
}
