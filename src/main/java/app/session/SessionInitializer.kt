/*
 * Runs session start-up in two suspend phases, each gated by the shared lifecycleManager state.
 * runContextPhase runs first and needs an InitializingState for the same session in phase CONTEXT.
 * runActivityPhase then needs phase ACTIVITY, gets a service-start lease, may start recording on
 * the main thread, and acknowledges the lease. Each phase returns Success, Superseded (another
 * session or state took over) or Failed (an error), and rethrows coroutine cancellation. Most
 * abort paths call discardPreSession, which resets the screen capturer so data gathered before the
 * session is dropped.
 */
package app.session

import android.app.Activity
import android.os.SystemClock
import app.session.BackendSessionStore
import com.uxcam.Backstop
import com.uxcam.screenaction.log.Verbose
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import occlusion2.OcclusionConverter
import occlusion2.RuleSource

/**
 * Coordinates session initialization phases.
 */
internal class SessionInitializer(
    val activityStartTasks: ActivityLifecycleHandler,
    val serviceHandler: Backstop,
    val lifecycleManager: LifecycleManager,
    val stopGatewayProvider: () -> SessionStopper? = { sessionStopper },
    val recordingSessionProvider: () -> RecordingStopHandler = UxConfigProvider,
    val activityInstrumentationRegistrarProvider: () -> ActivityInstrumentor = ServiceHolder
) {

    /**
     * Returns Success, Superseded or Failed. The first two guards return Superseded without
     * calling discardPreSession, unlike the matching guards in runActivityPhase.
     */
    suspend fun runContextPhase(session: SessionContext): InitializationResult {
        // The local id is the key for every lifecycleManager check below, so a session without a
        // backend id can still move through both phases.
        val localSessionId = session.localSessionId
        // The fallback text is used only in log lines and in the startUXCam event properties; the
        // session object keeps its null backend id.
        val backendSessionId = session.backendSessionId ?: "N/A (offline)"

        // This is checked before the state snapshot so a cancelled session exits early; the same
        // check runs again after the slow work, because the session can be cancelled in between.
        if (!lifecycleManager.shouldProceed2(localSessionId)) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SESSION_INIT_CONTEXT] Session $localSessionId was cancelled, skipping context phase", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
            return InitializationResult.Superseded
        }

        // The state is read once into a local, so the type check and property reads all see one
        // consistent value.
        val state = lifecycleManager.state.value
        // Superseded is returned if the state is not initializing, belongs to another local id, or
        // is already past CONTEXT (for example ACTIVITY).
        if (state !is InitializingState || state.session.localSessionId != localSessionId || state.phase !== Phase.CONTEXT) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SESSION_INIT_CONTEXT] Context phase not allowed for session: $localSessionId", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
            return InitializationResult.Superseded
        }

        try {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SESSION_INIT_CONTEXT] Starting context phase: local=$localSessionId backend=$backendSessionId offline=${session.backendSessionMissing}", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }

            // No activity exists yet in this phase, so instrumentation is requested with null. If
            // it reports false, the pre-session is discarded and the caller gets a Failed result
            // instead of a plain abort.
            if (!activityInstrumentationRegistrarProvider.invoke().instrumentActivity(null)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_CONTEXT] Required activity instrumentation unavailable; aborting session $localSessionId", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                // The pre-session is discarded before Failed is returned, so the caller gets a
                // result only after the capturer has been reset.
                discardPreSession()
                return InitializationResult.Failed("Required activity instrumentation registration failed", null)
            }

            // An error from this inner block is only logged, so a failure to start the HTTP client
            // or to install the remote logger does not fail the phase.
            try {
                // The HTTP client is started with this session before the remote logger is set, so
                // log lines sent from here on belong to this session.
                ServiceContainer.getInstance().httpClient.start(session)
                UxLogger.remoteLogger = ServiceContainer.getInstance().headerBuilder
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_CONTEXT] Debug log initialized for session: $localSessionId", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_CONTEXT] Failed to initialize debug log: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            }

            // A missing application context is only logged here; the phase goes on and reports the
            // startUXCam event anyway.
            if (BackendSessionStore.getContext() == null) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("Application context unavailable. Ensure the UXCam content provider is present, or use a context/activity start API before calling this method.", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            }

            val props = HashMap<String, String>()
            // The replace gives the event name "[ startUXCam ]".
            val event = "[ #event# ]".replace("#event#", "startUXCam")
            props["phase"] = "context"
            props["localSessionId"] = localSessionId
            props["backendSessionId"] = backendSessionId
            // Concatenating with an empty string turns the boolean into the text "true" or
            // "false", because the map holds only strings.
            props["isOfflineSession"] = "" + session.backendSessionMissing
            UxLogger.logInfo(event, props)

            // serviceHandler.prepare runs after the event is logged and before completion is
            // reported; an exception from it reaches the outer catch and gives Failed.
            serviceHandler.prepare()

            // The session may have been cancelled while the steps above ran, so the check is
            // repeated before the phase is marked complete.
            if (lifecycleManager.shouldProceed2(localSessionId)) {
                // lifecycleManager decides whether it accepts this completion; a false result
                // means the state moved on, so the phase reports Superseded rather than Failed.
                if (lifecycleManager.contextPhaseCompleted(session)) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("[SESSION_INIT_CONTEXT] Context phase completed for session: $localSessionId", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                        } catch (logFailure: Exception) {
                            logFailure.printStackTrace()
                        }
                    }
                    return InitializationResult.Success
                } else {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("[SESSION_INIT_CONTEXT] Lifecycle rejected context completion for session: $localSessionId", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                        } catch (logFailure: Exception) {
                            logFailure.printStackTrace()
                        }
                    }
                    // Here the pre-session is not discarded, so the capturer keeps what it
                    // gathered.
                    return InitializationResult.Superseded
                }
            } else {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_CONTEXT] Session $localSessionId was cancelled during context init, aborting", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                return InitializationResult.Superseded
            }
        } catch (e: CancellationException) {
            // CancellationException is a subclass of Exception, so without this rethrow the catch
            // below would turn coroutine cancellation into Failed and reset the capturer.
            throw e
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SESSION_INIT_CONTEXT] Failed to complete context phase for session: $localSessionId: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
            // For any other error the pre-session is discarded. The message falls back to a fixed
            // text when the exception has none.
            discardPreSession()
            return InitializationResult.Failed(e.message ?: "Context initialization failed", e)
        }
    }

    // Every Superseded exit below first calls discardPreSession, and the exit after a failed
    // acknowledgement also releases the service-starting state. The lease from requestServiceStart
    // must still be valid when acknowledgeServiceStarted runs, or the phase is rolled back.
    suspend fun runActivityPhase(session: SessionContext, activity: Activity?): InitializationResult {
        val sessionId = session.localSessionId

        // Unlike runContextPhase, a cancelled session here also discards the pre-session before
        // Superseded is returned.
        if (!lifecycleManager.shouldProceed2(sessionId)) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SESSION_INIT_ACTIVITY] Session $sessionId was cancelled, skipping activity phase", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
            discardPreSession()
            return InitializationResult.Superseded
        }

        // isActivityPhaseAllowed needs an InitializingState for this session in phase ACTIVITY; a
        // session still in CONTEXT is turned away.
        if (!isActivityPhaseAllowed(sessionId)) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SESSION_INIT_ACTIVITY] Activity phase not allowed for session: $sessionId", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
            discardPreSession()
            return InitializationResult.Superseded
        }

        try {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[ACTIVITY_PHASE] activity=${activity?.javaClass?.simpleName} thread=${Thread.currentThread().name}", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }

            // The activity may be null; it is passed as is, and a false result aborts the session
            // with Failed.
            if (!activityInstrumentationRegistrarProvider.invoke().instrumentActivity(activity)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_ACTIVITY] Required activity instrumentation unavailable; aborting session $sessionId", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                discardPreSession()
                return InitializationResult.Failed("Required activity instrumentation registration failed", null)
            }

            // The resume callback runs only when an activity was given, but system info is logged
            // in both cases.
            activity?.let { activityStartTasks.onActivityResumed(it) }
            serviceHandler.logSystemInfo(activity)

            // Another cancellation check runs before a service start is requested, so a session
            // cancelled during instrumentation never gets a lease.
            if (!lifecycleManager.shouldProceed2(sessionId)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_ACTIVITY] Session $sessionId was cancelled before service start, aborting", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                discardPreSession()
                return InitializationResult.Superseded
            }

            // The when is an expression, so it must cover every result type; only Granted gives a
            // lease, and a SessionRejected result returns Superseded from inside the branch.
            val startLease = when (val startResult = lifecycleManager.requestServiceStart(session)) {
                is Granted -> startResult.lease
                is SessionRejected -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("[SESSION_INIT_ACTIVITY] Session $sessionId cannot enter service-starting state, aborting: ${startResult.reason}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                        } catch (logFailure: Exception) {
                            logFailure.printStackTrace()
                        }
                    }
                    discardPreSession()
                    return InitializationResult.Superseded
                }
            }
            // A lease granted for another local id cannot be used for this session, so the phase
            // stops.
            if (startLease.localSessionId != sessionId) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_ACTIVITY] Session $sessionId cannot enter service-starting state, aborting", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                discardPreSession()
                return InitializationResult.Superseded
            }

            // Cancellation is checked again after the lease is granted, since requestServiceStart
            // may have taken time.
            if (!lifecycleManager.shouldProceed2(sessionId)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_ACTIVITY] Session $sessionId was cancelled before service bootstrap, aborting", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                discardPreSession()
                return InitializationResult.Superseded
            }

            // A lease can become stale even while the session still passes shouldProceed2, so both
            // checks are needed before the service is started.
            if (!lifecycleManager.isLeaseValid(startLease)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_ACTIVITY] Session $sessionId lease became stale before service bootstrap, aborting", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                discardPreSession()
                return InitializationResult.Superseded
            }

            // This flag records whether recording was started here, so the rollback after a failed
            // acknowledgement only undoes a start this call made.
            var startTaskExecuted = false
            // When the state is already RunningState, the anchor, capturer start and
            // StartRecordingTask are skipped and the phase goes straight to acknowledging the
            // lease.
            if (!isStartPending()) {
                // The anchor is resolved against SystemClock.elapsedRealtime, the time since boot,
                // which does not jump when the wall clock changes.
                val anchor = lifecycleManager.resolveSession(SystemClock.elapsedRealtime(), sessionId)
                if (anchor == null) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("[SESSION_INIT_ACTIVITY] Session $sessionId could not open recording anchor, aborting", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                        } catch (logFailure: Exception) {
                            logFailure.printStackTrace()
                        }
                    }
                    // The lease was already granted, so the service-starting state is released
                    // before the discard; otherwise it would stay stuck.
                    lifecycleManager.failStuckServiceStarting(sessionId)
                    discardPreSession()
                    return InitializationResult.Superseded
                }
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_INIT_ACTIVITY] Starting service with context: $sessionId anchorNs=${anchor.monotonicNs}", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                // Screen tagging starts on the same anchor and replays the tags held before it.
                ServiceContainer.getInstance().getScreenCapturer().startSession(lifecycleManager.epoch.get(), anchor.realtimeMs * 1000L, sessionId)
                // Its reset cleared the facts, so the config's occlusion rules are reported again on the new timeline.
                ServiceContainer.getInstance().getConfigHolder().config.occlusions
                    .forEach { OcclusionReporter.reportApplied(OcclusionConverter.toRules(it, RuleSource.CONFIG)) }
                // withContext suspends until StartRecordingTask.run returns on the main
                // dispatcher, so the flag below is set only after the task has finished.
                withContext(Dispatchers.Main) {
                    StartRecordingTask(this@SessionInitializer, session, activity, anchor).run()
                }
                // This is not reached if the task throws; the exception then goes to the generic
                // catch, which discards the pre-session and returns Failed.
                startTaskExecuted = true
            }

            // A true result means the lease was still valid and the start is recorded; this is the
            // only path that returns Success from this phase.
            if (lifecycleManager.acknowledgeServiceStarted(startLease)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("Activity phase completed for session: $sessionId", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
                return InitializationResult.Success
            }

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[SESSION_INIT_ACTIVITY] Session $sessionId service-start ack failed for lease=$startLease", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }

            // Undo the started service unless a stop for this session is already underway
            if (startTaskExecuted) {
                // Example: if the state is Stopping with stoppingSessionId equal to this session,
                // a stop is already underway and no second stop plan is run.
                val lifecycleState = lifecycleManager.state.value
                // A Stopping state for another session does not count, so the rollback still runs.
                val currentStopIntent = (lifecycleState as? Stopping)
                    ?.takeIf { it.stoppingSessionId == sessionId }
                // The rollback runs only when no stop for this session is underway.
                if (currentStopIntent == null) {
                    try {
                        // If the provider returns null, nothing is rolled back. The plan runs with
                        // skipUpload = true, so the aborted start is stopped without an upload.
                        stopGatewayProvider.invoke()?.let { stopGateway ->
                            PlanExecutor.executePlanWithDefaults(
                                stopGateway,
                                session,
                                skipUpload = true
                            )
                        }
                    } catch (rollbackError: Throwable) {
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal("[SESSION_INIT_ACTIVITY] Failed to rollback stale service start for $sessionId: ${rollbackError.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                            } catch (logFailure: Exception) {
                                logFailure.printStackTrace()
                            }
                        }
                    }
                }
            }

            // The service-starting state is released on every failed acknowledgement, whether or
            // not a rollback ran or succeeded.
            lifecycleManager.failStuckServiceStarting(sessionId)
            // This path ends without calling discardPreSession.
            return InitializationResult.Superseded
        } catch (e: CancellationException) {
            // Coroutine cancellation is passed on unchanged, for the same reason as in
            // runContextPhase.
            throw e
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Failed to complete activity phase: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
            // Here the state is not released through failStuckServiceStarting; only the capturer
            // is reset before Failed is returned.
            discardPreSession()
            return InitializationResult.Failed(e.message ?: "Activity initialization failed", e)
        }
    }

    /**
     * Every failure here is only logged. The caller's abort path therefore always completes.
     */
    fun discardPreSession() {
        try {
            ServiceContainer.getInstance().getScreenCapturer().reset()
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("discardPreSession failed: ${e.message}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
        }
    }

    // Returns false for a null id, another session's id, a phase other than ACTIVITY, or any state
    // other than InitializingState.
    fun isActivityPhaseAllowed(sessionIdentifier: String?): Boolean {
        val state = lifecycleManager.state.value
        // The phase is compared by reference with ===, so it must be the same Phase instance.
        return state is InitializingState && state.session.localSessionId == sessionIdentifier && state.phase === Phase.ACTIVITY
    }

    // Reads the current lifecycle state without changing it.
    fun isStartPending(): Boolean {
        // Returns true whenever the state is RunningState; runActivityPhase then skips the
        // recording start and only acknowledges the lease.
        return lifecycleManager.state.value is RunningState
    }
}
