package app.session

import com.uxcam.screenaction.log.Verbose

import kotlin.jvm.internal.Ref

/**
 * Coordinates the full stop of a recording session according to its [Plan].
 */
internal class StopSessionJob(
    private val sessionContext: SessionStopper,
    private val stopPlan: Plan,
    private val resultFlag: Ref.BooleanRef,
) {
    /**
     * The outcome is reported through resultFlag. The last value any callback delivers wins.
     */
    suspend fun run() {
        val stopper = sessionContext
        val coordinator: SessionCoordinator = stopper.stopCoordinator
        val plan = stopPlan
        // The name passed to the callback is ignored; only the boolean reaches the flag.
        val callback = FlagListener { name: String, value: Boolean ->
            assignFlag(resultFlag, name, value)
        }

        val localSessionId = plan.localSessionId
        var crashLog: String? = null

        if (plan is StopServiceSignal) {
            crashLog = plan.crashLog
        }

        // Only a StopServiceSignal can carry a crash log. A null or empty log counts as not
        // crashed.
        val isCrashed = crashLog?.isNotEmpty() == true
        val isManual = (plan as? StopServiceSignal)?.isManual == true
        val tag = Verbose.LogTag.SESSION
        // Each log call is gated on both verbose and debug flags. A throwing logger is caught so
        // it cannot abort the stop.
        if (Verbose.verboseEnabled) {
            if (Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_STOP] Stopping=true IsManual=$isManual IsCrashed=$isCrashed Plan=${plan::class.simpleName}",
                        Verbose.LogLevel.INFO,
                        tag,
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        try {
            // There is no else branch. A plan of any other type does nothing and leaves the flag
            // untouched.
            when {
                plan is StopServiceSignal -> {
                    // The anchor is fetched before cleanup runs. If the provider returns another
                    // type, the cast throws and the catch below reports false.
                    val stopAnchor = coordinator.stopAnchorProvider.invoke(plan.sessionContext.localSessionId) as StopAnchor
                    coordinator.cleanup(plan.isManual)
                    val tagSt = Verbose.LogTag.SESSION
                    if (Verbose.verboseEnabled) {
                        if (Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "[COORDINATOR_STOPPING_SERVICE] TriggeringUpload=${!plan.skipUpload}",
                                    Verbose.LogLevel.INFO,
                                    tagSt,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // The result flag is set only through the callback passed to stopService.
                    coordinator.stopService(
                        plan.sessionContext,
                        plan.crashLog,
                        isCrashed,
                        plan.skipUpload,
                        callback,
                        stopAnchor,
                    )
                    // The recording state is reset only after stopService returns. If stopService
                    // throws, the reset is skipped.
                    SessionCoordinator.resetRecordingState()
                    val tagDone = Verbose.LogTag.SESSION
                    if (Verbose.verboseEnabled) {
                        if (Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "[COORDINATOR_STOP_COMPLETE] Stopped=true UploadTriggered=${!plan.skipUpload}",
                                    Verbose.LogLevel.INFO,
                                    tagDone,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

                plan is RollbackServiceStart -> {
                    val staleSessionId = plan.localSessionId
                    val tagRb = Verbose.LogTag.SESSION
                    if (Verbose.verboseEnabled) {
                        if (Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "[COORDINATOR_ROLLBACK] Rolling back service start for stale session $staleSessionId",
                                    Verbose.LogLevel.INFO,
                                    tagRb,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // Any flag value here comes from rollbackStaleSession's callback. The
                    // recording state is not reset in this branch.
                    coordinator.rollbackStaleSession(plan.sessionContext, callback)
                    val tagRbDone = Verbose.LogTag.SESSION
                    if (Verbose.verboseEnabled) {
                        if (Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "[COORDINATOR_ROLLBACK_COMPLETE] Rolled back $staleSessionId",
                                    Verbose.LogLevel.INFO,
                                    tagRbDone,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

                plan is CancelVerification -> {
                    // Cleanup is treated as non-manual. Once cancelSession and the reset complete,
                    // the flag is forced to true.
                    coordinator.cleanup(false)
                    coordinator.cancelSession(localSessionId)
                    SessionCoordinator.resetRecordingState()
                    callback.onFlagChanged(localSessionId, true)
                    val tagFailDone = Verbose.LogTag.SESSION
                    if (Verbose.verboseEnabled) {
                        if (Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "[COORDINATOR_STOP_COMPLETE] Stopped=true UploadTriggered=false",
                                    Verbose.LogLevel.INFO,
                                    tagFailDone,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

                plan is NoOpSession -> {
                    // Nothing is stopped or cleaned up; the plan only reports false.
                    callback.onFlagChanged(localSessionId, false)
                    val tagNoOpDone = Verbose.LogTag.SESSION
                    if (Verbose.verboseEnabled) {
                        if (Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "[COORDINATOR_STOP_COMPLETE] Stopped=true UploadTriggered=false",
                                    Verbose.LogLevel.INFO,
                                    tagNoOpDone,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This message is written only when debug logging is on. The SESSION-tagged one below
            // needs only verbose.
            val tagErr = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled) {
                if (Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to stop session and trigger upload: ${e.message}",
                            Verbose.LogLevel.ERROR,
                            tagErr,
                        )
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
            val tagErrFinal = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[COORDINATOR_STOP_ERROR] Error=${e.javaClass.simpleName} Message=${e.message} Stack=${e.stackTraceToString()}",
                        Verbose.LogLevel.ERROR,
                        tagErrFinal,
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            e.printStackTrace()
            // Any exception reports false, overwriting a true that a callback may already have
            // set.
            callback.onFlagChanged(localSessionId, false)
        }
    }

    companion object {
        private fun assignFlag(flag: Ref.BooleanRef, name: String, value: Boolean) {
            flag.element = value
        }
    }
}
