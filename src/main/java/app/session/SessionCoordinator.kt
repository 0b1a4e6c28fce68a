/*
 * Stops, rolls back and cancels recording sessions against one shared service handler.
 * rollbackStaleSession checks whether a session that may be stale still owns the service. If
 * another session owns it, only this session's hold is released. Otherwise it runs the full
 * stopService teardown with upload skipped. stopService releases the session, halts the timer and
 * watchdog, clears screenshot and session data, then hands off to the recording stop handler. Both
 * report the outcome to the listener as true on success or false on failure. cancelSession records
 * a cancellation in two stores, and cleanup resets shared session, screen and recording state.
 */
package app.session

import com.uxcam.Backstop
import com.uxcam.screenaction.log.Verbose
import kotlin.concurrent.withLock
import app.screenshot.ScreenshotModule

internal class SessionCoordinator(
    private val serviceHandler: Backstop,
    private val sessionRepository: SessionPropertyStore,
    private val sessionRegistry: CancelRegistry?
) {
    /**
     * The lambda reads uploadManager each time it is called, so cancelSession gets whatever
     * manager is set at that moment, which may be null.
     */
    private val uploadOrchestratorProvider: () -> UploadManager? = { uploadManager }
    private val recordingSessionProvider: () -> RecordingStopHandler = UxConfigProvider
    /**
     * Looks up the stop anchor for a session id; the lookup may return null.
     */
    internal val stopAnchorProvider: (String) -> StopAnchor? = CachedSessionLookup

    /**
     * Ownership is judged only by comparing ids with the handler's current session. If there is no
     * current session, or it has the same id, this session is treated as the owner and torn down.
     */
    fun rollbackStaleSession(session: SessionContext, listener: FlagListener?) {
        val sessionId = session.localSessionId
        try {
            val activeSessionId = serviceHandler.currentSession?.localSessionId
            // Example: current session B, stale session A. Only A's hold is released and the
            // listener hears true for A, while B keeps running untouched.
            if (activeSessionId != null && activeSessionId != sessionId) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[COORDINATOR_ROLLBACK_SKIP] Service owned by $activeSessionId — skipping teardown for stale $sessionId",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                serviceHandler.releaseSession(sessionId)
                listener?.onFlagChanged(sessionId, true)
                return
            }
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_ROLLBACK] Stale session $sessionId still owns service (owner=$activeSessionId) — tearing down",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            // The cast throws if the lookup returns null. Control then goes to the catch below,
            // and the listener hears false without any teardown.
            val anchor = stopAnchorProvider(sessionId) as StopAnchor
            // A rollback always passes skipUpload = true and an empty stop reason, so
            // stopRecording is told not to upload.
            stopService(
                session = session,
                stopReason = "",
                isCrashed = false,
                skipUpload = true,
                listener = listener,
                stopAnchor = anchor
            )
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Stale service rollback failed for $sessionId: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            // Reached when reading the current session, releasing it, the anchor lookup or the
            // listener throws. stopService catches its own failures and does not rethrow them.
            listener?.onFlagChanged(sessionId, false)
        }
    }

    /**
     * The steps run in sequence, so an exception at any step skips every later step and goes
     * straight to the catch. The listener is called once, with true or false.
     */
    fun stopService(
        session: SessionContext,
        stopReason: String,
        isCrashed: Boolean,
        skipUpload: Boolean,
        listener: FlagListener?,
        stopAnchor: StopAnchor
    ) {
        val sessionId = session.localSessionId
        try {
            serviceHandler.releaseSession(sessionId)

            // Stop the timer and the watchdog thread before stopping the service
            serviceHandler.timerManager?.let {
                it.cancel()
                serviceHandler.timerManager = null
            }
            // The watchdog is halted in three ways: its running flag is cleared, its thread is
            // interrupted, and its pending tick is removed from the main handler.
            serviceHandler.anrWatchdog?.let {
                it.running = false
                it.interrupt()
                it.mainHandler.removeCallbacks(it.tickRunnable)
            }
            // Set to null even when no watchdog was set, unlike the timer, which is only nulled
            // inside its let.
            serviceHandler.anrWatchdog = null

            // Disable the screenshot pipeline
            val screenshotState = ScreenshotModule.getInstance().screenshotStateHolder
            // The pending rects are dropped before the pending flag is cleared.
            screenshotState.clearPendingRects()
            screenshotState.setPending(false)

            serviceHandler.clearSessionData(sessionId)

            val screenRecordingEnabled = ServiceContainer.getInstance().recordingState.screenRecordingEnabled
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_UPLOAD_TRIGGER] IsCrashed=$isCrashed ScreenRecording=$screenRecordingEnabled StopAnchorRelativeMs=${stopAnchor.relativeMs} SkipUpload=$skipUpload",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            // isCrashed and skipUpload are passed through unchanged, so stopRecording decides
            // whether an upload happens.
            recordingSessionProvider().stopRecording(stopAnchor, session, stopReason, isCrashed, skipUpload)
            serviceHandler.onServiceStopped()
            // This log needs only verbose logging, not debug, so it appears more often than the
            // other logs here.
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_SERVICE_STOPPED] Session=$sessionId UploadTriggered=${!skipUpload}",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            listener?.onFlagChanged(sessionId, true)
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Service stop failed for $sessionId: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            // onServiceStopped also runs on failure, so the handler hears that the service stopped
            // even after a partial teardown.
            serviceHandler.onServiceStopped()
            listener?.onFlagChanged(sessionId, false)
        }
    }

    /**
     * Each store gets its own try, so a failed registry write does not stop the upload manager
     * update. Both stores receive the same code, 4. Nothing is reported back to the caller.
     */
    fun cancelSession(sessionId: String) {
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[COORDINATOR_CANCEL_SESSION] Reason=AlreadyInBackground",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.SESSION
                )
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        // Persist the cancellation to the registry first
        try {
            // Read, modify, write: the whole cancelled map is loaded, this id is set, and the map
            // is saved back. A repeated id just overwrites its entry. With no registry, this step
            // is skipped.
            sessionRegistry?.let { registry ->
                val cancelled = registry.loadCancelledSessions()
                cancelled[sessionId] = 4
                registry.saveCancelledSessions(cancelled)
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_CANCEL_SESSION] Registry write failed: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
        // Persist the status and cancel the session in the upload orchestrator
        try {
            val orchestrator = uploadOrchestratorProvider()
            // With no upload manager, both safe calls are skipped and the success log below still
            // runs.
            orchestrator?.store?.recordCancelReason(sessionId, 4)
            orchestrator?.cancelSession(sessionId, 4)
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_CANCEL_SESSION] Persisted verification cancellation for $sessionId",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_CANCEL_SESSION] Cancel persistence failed: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    /**
     * markRecording can only set recording to true. Passing false leaves the flag as it was.
     */
    fun cleanup(markRecording: Boolean) {
        val state = LifecycleManager.instance?.stateFlow?.value
        // Read before any state is changed, so the uploader stop at the end follows the lifecycle
        // state as it was on entry. A null lifecycle manager or state counts as not failed.
        val verificationFailed = state is FailedState && state.reason == VerifyFailureCode.VERIFICATION_FAILED
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[COORDINATOR_CLEANUP] LifecycleState=${state} VerificationStarted=false",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }

        sessionRepository.initialized.set(false)
        ServiceContainer.getInstance().deferredProvider.value.track?.cancel()

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("Clearing UXCam activity data", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        // onStopTask runs only when an activity was held, but the activity reference is cleared
        // either way.
        if (sessionRepository.activity != null) {
            ScreenContext.onStopTask()
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_CLEANUP] OnStopTaskCalled=true",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
        sessionRepository.activity = null
        ScreenshotModule.getInstance().screenshotStateHolder.setOrientation(-1)

        if (markRecording) {
            sessionRepository.recording = true
        }

        ServiceContainer.getInstance().recordingState.isSessionActive = false
        // The session uploader is stopped only when the lifecycle had failed with
        // VERIFICATION_FAILED; any other state leaves it running.
        if (verificationFailed) {
            ServiceContainer.getInstance().getSessionUploader().stop()
        }
    }

    companion object {
        /**
         * Resets the launch state so that a record is pending again, with cold start off, a zero
         * start time and zeroed launch metrics.
         */
        @JvmStatic
        fun resetRecordingState() {
            // This is best effort: any exception, including from reading ServiceContainer.getInstance(),
            // leaves the launch state as it was.
            try {
                ServiceContainer.getInstance()
                val launchState = LazyInstance.getInstance()
                // The fields are written under the state's own lock, so code holding the same lock
                // sees either all old values or all reset ones.
                launchState.lock.withLock {
                    launchState.pendingRecord = true
                    launchState.isColdStart = false
                    launchState.startTimeMs = 0L
                    launchState.startInfo = AppLaunchMetrics(0, 0, 0, "")
                }
            } catch (e: Exception) {
                // Resetting the launch state is best effort
            }
        }
    }
}
