/*
 * Cancels a local recording session and records how the cancel went. cancelSession picks the
 * target id, takes that session's mutex, checks the shared sessionStates map, asks resolveSession
 * for a Plan and marks the session CANCELLING before it lets the lock go. handleCancelResult then
 * runs the steps for that plan: a direct backend cancel call, queued backend mappings, a
 * verification abort or a service stop. It ends with markCancelled or markFailed, which take the
 * mutex again. Each terminal state starts one background worker through ensureWorkerRunning. Two
 * lazy top-level values at the end look up a stopper and an upload manager once and fall back to
 * null on failure.
 */
package app.session

import android.content.Context

import app.session.BackendSessionStore
import app.session.FileNameProvider

import com.uxcam.screenaction.log.Verbose

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds the per-session cancel state and the collaborators that each cancel path needs; the
 * nullable collaborators are skipped wherever they are absent.
 */
internal class ConfigLoader(
    context: Context,
    sessionRepository: SessionPropertyStore,
    cancelStateManager: PreferenceHolder,
    cancelRepository: SessionCanceller,
    orchestrator: UploadManager?,
    cancelMappingStore: CancelRegistry?,
    startGatewayProvider: ConfigSnapshotProvider,
    stopGatewayProvider: SnapshotLoader,
    eventTracker: SessionCancelReporter?,
    sessionRepositoryManager: LifecycleManager?
) {
    private val cancelStateManager: PreferenceHolder = cancelStateManager
    private val cancelRepository: SessionCanceller = cancelRepository
    private val orchestrator: UploadManager? = orchestrator
    private val cancelMappingStore: CancelRegistry? = cancelMappingStore
    /**
     * The supplied provider is wrapped so that a result which is not a StartGateway becomes null
     * and the verification abort is skipped.
     */
    private val startGatewayProvider: () -> StartGateway? = { startGatewayProvider() as? StartGateway }
    private val stopGatewayProvider: () -> SessionStopper? = stopGatewayProvider
    private val eventTracker: SessionCancelReporter? = eventTracker
    private val sessionRepositoryManager: LifecycleManager? = sessionRepositoryManager

    /**
     * Keyed by local session id; each entry carries the phase, a coroutine Mutex, a state flow and
     * the completion time. updateState replaces entries but keeps the same Mutex and flow objects.
     */
    internal val sessionStates = ConcurrentHashMap<String, SessionCancelEntry>()
    /**
     * Serialises the read-and-replace of an entry in updateState across threads, apart from the
     * per-session coroutine mutex.
     */
    private val stateLock = ReentrantLock()
    /**
     * Guards the check-then-launch of cancelJob, so two terminal updates at the same moment start
     * at most one worker.
     */
    internal val jobLock = ReentrantLock()

    /**
     * SupervisorJob keeps a failing worker from cancelling the scope, so later ensureWorkerRunning
     * calls can still launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Written under jobLock and marked volatile so readers outside the lock see the latest job.
     */
    @Volatile
    internal var cancelJob: Job? = null

    /**
     * Returns a skip result, an in-progress outcome, a success or a failure instead of throwing,
     * except when the coroutine itself is cancelled. Only the decision runs under the session
     * mutex; the cancel steps run after it is released.
     */
    suspend fun cancelSession(
        error: VerificationError2,
        reason: CancelReason?,
        sessionId: String?
    ): Any {
        // An explicit id wins over the current session's status. With no id and no active status
        // the target is the empty string, which leads to the NO_ACTIVE_SESSION skip.
        val targetSessionId = sessionId ?: sessionRepositoryManager?.getStatus()?.status ?: ""
        // getOrPut makes sure a mutex exists before locking, so concurrent callers for the same id
        // contend on one Mutex. Even the empty id gets an entry.
        val entry = sessionStates.getOrPut(targetSessionId) { SessionCancelEntry() }

        // The first-match checks below decide the outcome while no other cancel of this id can
        // change the phase.
        val result = entry.mutex.withLock {
            if (targetSessionId.isEmpty()) {
                Skip(ValidationResult(SkipReason.NO_ACTIVE_SESSION))
            } else if ((sessionStates[targetSessionId]?.state ?: CancelPhase.IDLE) == CancelPhase.CANCELLING) {
                CommandAlreadyInProgress(targetSessionId)
            } else if (sessionRepositoryManager?.getStatus()?.status == targetSessionId &&
                (sessionStates[targetSessionId]?.state ?: CancelPhase.IDLE) == CancelPhase.CANCELLED
            ) {
                // This skip applies only when the target is also the current session. A CANCELLED
                // session that is no longer current falls through and is cancelled again.
                Skip(ValidationResult(SkipReason.ALREADY_CANCELLED))
            } else {
                // An explicit reason wins. Otherwise the error subtype picks it: for example, a
                // null reason with TechFault gives TECH_FAULT.
                val normalizedReason = reason ?: when (error) {
                    is VerificationError2.ApiCall -> CancelReason.API_CALL
                    is VerificationError2.DataFilter -> CancelReason.DATA_FILTER
                    is VerificationError2.AlreadyInBackground -> CancelReason.ALREADY_IN_BACKGROUND
                    is VerificationError2.TechFault -> CancelReason.TECH_FAULT
                    else -> throw NoWhenBranchMatchedException()
                }
                // Resolution runs under the lock, so the plan and the CANCELLING mark below are
                // set together.
                val plan = resolveSession(targetSessionId, normalizedReason)

                when (plan) {
                    is NoOpAlreadyCancelled -> Skip(ValidationResult(SkipReason.ALREADY_CANCELLED))
                    is NoOpNotFound -> Skip(ValidationResult(SkipReason.NO_ACTIVE_SESSION))
                    else -> {
                        // Setting CANCELLING before the lock is released is what lets a concurrent
                        // caller return CommandAlreadyInProgress.
                        updateState(targetSessionId, CancelPhase.CANCELLING)
                        // Starting time for the durationMs that markCancelled reports.
                        val startTime = System.currentTimeMillis()
                        ExecuteCommand2(targetSessionId, normalizedReason, plan, startTime)
                    }
                }
            }
        }

        // The lock is released by now. This matters because markCancelled and markFailed take the
        // same Mutex, which is not reentrant and would suspend forever if it were still held.
        return when (result) {
            is CommandAlreadyInProgress -> {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[CANCEL_GATEWAY] Cancel already in progress for session ${result.localId}",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Copied to a local so the null check and the call use the same reference.
                val tracker = eventTracker
                if (tracker != null) {
                    try {
                        tracker.reportCancelEvent(AlreadyInProgress(result.localId))
                    } catch (e: Exception) {
                        // Reporting failures must not affect the in-progress result.
                    }
                }
                // The session's phase stays CANCELLING; only the first caller moves it on.
                OutcomeAlreadyInProgress(result.localId)
            }

            is Skip -> {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[CANCEL_GATEWAY] Cancel skipped: ${result.result.reason}",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Unlike the in-progress branch, this report is not wrapped, so a reporter
                // exception propagates to the caller.
                eventTracker?.reportCancelEvent(SkippedResult(result.result.reason.name))
                result.result
            }

            is ExecuteCommand2 -> {
                // Any exception from reporting or the cancel steps becomes FAILED, marked
                // retryable, and cancelSession returns CancelFailed instead of throwing. Coroutine
                // cancellation also marks FAILED but is rethrown.
                try {
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.logInternal(
                                "[CANCEL_GATEWAY] Cancelling session: local=${result.sessionId}, backend=${result.plan.backendSessionId}, reason=${result.reason}",
                                Verbose.LogLevel.INFO,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The request event goes out before any cancel step, so the reporter sees it
                    // ahead of the matching succeeded or failed event.
                    eventTracker?.reportCancelEvent(SessionRequestedEvent(localSessionId = result.sessionId, reason = result.reason, trigger = error))
                    handleCancelResult(result.sessionId, result.reason, result.plan, result.startTime)
                    SessionSuccessResult(result.sessionId, result.reason)
                } catch (e: Exception) {
                    // NonCancellable lets the suspending mutex lock in markFailed complete even
                    // when the failure is a coroutine cancellation, so the session does not stay
                    // in CANCELLING.
                    withContext(NonCancellable) {
                        markFailed(
                            result.sessionId,
                            result.plan.backendSessionId,
                            result.reason,
                            e.message ?: "Unknown error",
                            true
                        )
                    }
                    // Cancellation is rethrown only after FAILED has been recorded, so the
                    // cancelled caller still unwinds.
                    if (e is CancellationException) throw e
                    ErrorFailure(e.message ?: "Unknown error")
                }
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Labels the plan by its subtype for the verbose log. A plan of any other type throws
     * NoWhenBranchMatchedException.
     */
    private fun logCancelPath(plan: Plan) {
        val pathName = when (plan) {
            is OfflineCancel -> "OfflineSession"
            is PreServiceCancel -> "PreServiceSession"
            is StartOrRunningCancel -> "ActiveSession"
            is JoinExistingStop -> "JoinExistingStop"
            is NoOpAlreadyCancelled -> "AlreadyCancelled"
            is NoOpNotFound -> "NotFound"
            else -> throw NoWhenBranchMatchedException()
        }
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[CANCEL_GATEWAY] Cancel path: $pathName (local=${plan.localSessionId}, backend=${plan.backendSessionId})",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Records the cancel locally first, then runs the steps for the plan type. Each step that
     * completes ends in markCancelled or markFailed.
     */
    private suspend fun handleCancelResult(
        sessionId: String,
        reason: CancelReason,
        plan: Plan,
        startTime: Long
    ) {
        try {
            // The store is loaded, updated and saved as a whole map, so the entry for this session
            // is overwritten with the latest reason code.
            val mappingStore = cancelMappingStore
            if (mappingStore != null) {
                val cancelledSessions = mappingStore.loadCancelledSessions()
                cancelledSessions[sessionId] = reason.code
                mappingStore.saveCancelledSessions(cancelledSessions)
            }
        } catch (e: Exception) {
            // Persisting the local cancel mapping is best effort.
        }
        // Not wrapped in a try, so an exception here reaches cancelSession and marks the session
        // FAILED.
        if (orchestrator != null) {
            orchestrator.store.recordCancelReason(sessionId, reason.code)
        }
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[CANCEL_GATEWAY] Marked session as cancelled locally: local=$sessionId, reason=$reason",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The two no-op plans are filtered out in cancelSession, so only the four acting plans
        // normally arrive here.
        when (plan) {
            is OfflineCancel -> {
                val backendSessionId = plan.backendSessionId
                if (backendSessionId != null) {
                    enqueueBackendMapping(backendSessionId, reason)
                }
                // An offline cancel makes no backend call. The queued mapping, when there is one,
                // is left for later processing.
                notifyOrchestrator(sessionId, reason)
                markCancelled(sessionId, plan.backendSessionId, reason, startTime)
                logCancelPath(plan)
            }

            is PreServiceCancel -> {
                // Verification is aborted only when the plan asks for it and a StartGateway is
                // available.
                if (plan.requiresVerificationAbort) {
                    startGatewayProvider()?.cancelVerification()
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.logInternal(
                                "[CANCEL_GATEWAY] Cancelled verification",
                                Verbose.LogLevel.DEBUG,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                val backendSessionId = plan.backendSessionId
                if (backendSessionId != null) {
                    // Unlike the other paths, this one tries the backend call directly.
                    // executeImmediateCancel queues a mapping only on the failures that it
                    // handles.
                    executeImmediateCancel(backendSessionId, reason)
                }
                // A non-null result is a pending session id that the manager moved forward after
                // this cancel; here it is only logged.
                val promotedSessionId = sessionRepositoryManager?.cancelCompleted2(sessionId)
                if (promotedSessionId != null) {
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.logInternal(
                                "[CANCEL_GATEWAY] Pre-service cancel freed slot, pending session $promotedSessionId promoted to Verifying",
                                Verbose.LogLevel.INFO,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                notifyOrchestrator(sessionId, reason)
                markCancelled(sessionId, plan.backendSessionId, reason, startTime)
                logCancelPath(plan)
            }

            is StartOrRunningCancel -> {
                // The mapping is queued before the stop, so it stays queued whether or not the
                // stop succeeds.
                val backendSessionId = plan.backendSessionId
                if (backendSessionId != null) {
                    enqueueBackendMapping(backendSessionId, reason)
                }
                // stopSession returns false instead of throwing when the stop fails, so
                // handleStopResult decides the final state.
                val success = stopSession(plan)
                handleStopResult(success, sessionId, plan.backendSessionId, reason, startTime, plan)
            }

            is JoinExistingStop -> {
                val backendSessionId = plan.backendSessionId
                if (backendSessionId != null) {
                    enqueueBackendMapping(backendSessionId, reason)
                }
                // With no stop gateway, success is false and the session is marked FAILED as
                // retryable.
                val stopGateway = stopGatewayProvider()
                val success = if (stopGateway != null) stopGateway.awaitSessionStop(sessionId) else false
                handleStopResult(success, sessionId, plan.backendSessionId, reason, startTime, plan)
            }

            is NoOpAlreadyCancelled, is NoOpNotFound -> Unit
            else -> Unit
        }
    }

    /**
     * Success returns at once. A failed result is queued for a later cancel only if it is a
     * retryable I/O failure (network, or an HTTP error status). A thrown exception is always queued. Any other failure is only
     * logged.
     */
    private suspend fun executeImmediateCancel(backendSessionId: String, reason: CancelReason) {
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[CANCEL_GATEWAY] Executing immediate cancel RPC for backend=$backendSessionId, reason=$reason",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // A Result-returning call; success and failure are read from it rather than from a
            // thrown exception.
            val result = cancelRepository.cancelSession(backendSessionId, reason)
            if (result.isSuccess) {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[CANCEL_GATEWAY] Cancel RPC succeeded for backend=$backendSessionId",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return
            }
            // A Throwable that is not an Exception is replaced by a generic Exception, so it is
            // never taken as an IOException and is only logged.
            val failure = result.exceptionOrNull()
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[CANCEL_GATEWAY] Cancel RPC failed for backend=$backendSessionId: ${failure?.message}",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val exception = failure as? Exception ?: Exception("Unknown error")
            // Only retryable failures are handed over to the upload flow.
            if (exception is java.io.IOException) {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[CANCEL_GATEWAY] Enqueueing for retry via upload flow",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                enqueueBackendMapping(backendSessionId, reason)
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[CANCEL_GATEWAY] Exception during cancel RPC: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            // Any exception thrown by the call itself, of whatever type, ends with the mapping
            // queued.
            enqueueBackendMapping(backendSessionId, reason)
        }
    }

    /**
     * Takes the session mutex only for the phase change. The reporter call runs outside it, so a
     * slow reporter does not block other callers of this id.
     */
    private suspend fun markCancelled(localSessionId: String, backendSessionId: String?, reason: CancelReason, startTime: Long) {
        val entry = sessionStates.getOrPut(localSessionId) { SessionCancelEntry() }
        entry.mutex.withLock {
            updateState(localSessionId, CancelPhase.CANCELLED)
        }
        // Example: startTime 1000 and a current time of 1250 give durationMs 250.
        val durationMs = System.currentTimeMillis() - startTime
        eventTracker?.reportCancelEvent(
            SessionSucceeded(
                localSessionId = localSessionId,
                backendSessionId = backendSessionId,
                reason = reason,
                durationMs = durationMs
            )
        )
    }

    /**
     * Mirrors markCancelled without a duration. The retryable flag is passed straight into the
     * Failed event.
     */
    private suspend fun markFailed(
        localSessionId: String,
        backendSessionId: String?,
        reason: CancelReason,
        errorMessage: String,
        retryable: Boolean
    ) {
        val entry = sessionStates.getOrPut(localSessionId) { SessionCancelEntry() }
        entry.mutex.withLock {
            updateState(localSessionId, CancelPhase.FAILED)
        }
        eventTracker?.reportCancelEvent(
            Failed(
                localSessionId = localSessionId,
                backendSessionId = backendSessionId,
                reason = reason,
                error = errorMessage,
                retryable = retryable
            )
        )
    }

    /**
     * Used by both stopping paths. A successful stop notifies the orchestrator before marking
     * CANCELLED; a failed stop marks FAILED as retryable and skips the notification.
     */
    private suspend fun handleStopResult(
        success: Boolean,
        localSessionId: String,
        backendSessionId: String?,
        reason: CancelReason,
        startTime: Long,
        plan: Plan
    ) {
        if (success) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[CANCEL_GATEWAY] Stop completed successfully for session $localSessionId",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            notifyOrchestrator(localSessionId, reason)
            markCancelled(localSessionId, backendSessionId, reason, startTime)
        } else {
            markFailed(
                localSessionId,
                backendSessionId,
                reason,
                "Stop did not complete for cancelled session",
                true
            )
        }
        // Logged after the final state is set, on success and on failure alike.
        logCancelPath(plan)
    }

    /**
     * Starts cleanupStaleSessions on the Default dispatcher unless a previous job is still active.
     */
    internal fun ensureWorkerRunning() {
        jobLock.withLock {
            val existingJob = cancelJob
            // A completed or cancelled job counts as absent, so the next terminal state starts a
            // fresh one.
            if (existingJob != null && existingJob.isActive) {
                return
            }
            cancelJob = coroutineScope.launch {
                cleanupStaleSessions()
            }
        }
    }

    /**
     * Adds the backend id and reason code through the preference helper, which becomes the queue
     * of pending backend cancels.
     */
    private fun enqueueBackendMapping(backendSessionId: String, reason: CancelReason) {
        cancelStateManager.preferenceHelper.addCancelSessionId(backendSessionId, reason.code)
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[CANCEL_GATEWAY] Enqueued cancel mapping for backend=$backendSessionId, reason=$reason",
                    Verbose.LogLevel.DEBUG,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Exceptions are caught and only logged, so a failed update never stops a cancel path. The
     * phase may then be left unchanged.
     */
    private fun updateState(sessionId: String, state: CancelPhase) {
        try {
            val isTerminal = state == CancelPhase.CANCELLED || state == CancelPhase.FAILED

            stateLock.withLock {
                // A missing entry gets a fresh default. The replacement below keeps the existing
                // Mutex, so a coroutine holding it still guards the new entry.
                val current = sessionStates[sessionId] ?: SessionCancelEntry()
                // The shared flow is updated in place, so observers of this session's flow see the
                // new phase.
                current.stateFlow.value = state
                val completedTime = if (isTerminal) System.currentTimeMillis() else null
                // completedAtMs is set only for CANCELLED or FAILED and is cleared when a later
                // update moves the session back to CANCELLING.
                sessionStates[sessionId] = SessionCancelEntry(
                    state = state,
                    mutex = current.mutex,
                    stateFlow = current.stateFlow,
                    completedAtMs = completedTime
                )
            }
            // Called outside stateLock, so jobLock is never taken while stateLock is held.
            if (isTerminal) ensureWorkerRunning()
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[CANCEL_GATEWAY] Error updating state for session $sessionId: ${e.message}",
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
     * The current session is handed to the lifecycle manager, which may return any plan type.
     * Every other session resolves to OfflineCancel, with a backend id when one can be found.
     */
    private suspend fun resolveSession(sessionId: String, reason: CancelReason): Plan {
        val currentSession = sessionRepositoryManager?.getStatus()?.status
        if (currentSession == sessionId) {
            val manager = sessionRepositoryManager
            if (manager != null) {
                return manager.evaluateSession(sessionId, reason.code)
            }
        }

        var backendId: String? = null
        try {
            // The status is read again here. When it now names this session, its non-empty backend
            // id is used before falling back to the file.
            var storedBackendId = if (sessionRepositoryManager?.getStatus()?.status == sessionId) {
                sessionRepositoryManager?.getStatus()?.backendSessionId?.takeIf { it.isNotEmpty() }
            } else null
            if (storedBackendId == null) {
                val sessionPath = FileNameProvider.getRootPath(true)
                // Looks for the backend id in the session folder named by the local id under the
                // root path. An empty value is treated as no id.
                storedBackendId = BackendSessionStore.readBackendSessionId(File(sessionPath, sessionId))
                if (storedBackendId != null && storedBackendId.isNotEmpty()) {
                    backendId = storedBackendId
                }
            } else {
                backendId = storedBackendId
            }
        } catch (e: Exception) {
            // Without a readable backend id the session is cancelled offline only.
        }

        // Reached for every session that is not current, and for the current one when there is no
        // manager.
        return OfflineCancel(sessionId, backendId)
    }

    /**
     * A null orchestrator skips the call, but the log line is still written.
     */
    private fun notifyOrchestrator(sessionId: String, reason: CancelReason) {
        orchestrator?.cancelSession(sessionId, reason.code)
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[CANCEL_GATEWAY] Notified orchestrator of cancel for local=$sessionId",
                    Verbose.LogLevel.DEBUG,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns false when no stopper exists or the stop throws. A coroutine cancellation is
     * rethrown so that cancelSession can mark FAILED and rethrow it.
     */
    private suspend fun stopSession(plan: StartOrRunningCancel): Boolean {
        val stopGateway = stopGatewayProvider()
        if (stopGateway == null) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[CANCEL_GATEWAY] stopGateway unavailable for ${plan.localSessionId}",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }

        return try {
            // The boolean that executePlan returns is the stop result handed to handleStopResult.
            val result = PlanExecutor.executePlan(
                stopGateway,
                StopServiceSignal(
                    plan.sessionContext,
                    true,
                    "",
                    true
                )
            )
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[CANCEL_GATEWAY] Stop completed for session ${plan.localSessionId}, success=$result (no upload)",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[CANCEL_GATEWAY] Failed to execute cancel-stop: ${e.message}",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.SESSION
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            false
        }
    }
}

/**
 * Looked up once on first access. Any failure, including one thrown by the lookup chain, gives
 * null, and lazy keeps that null for later reads.
 */
internal val sessionStopper: SessionStopper? by lazy {
    runCatching {
        ServiceContainer.getInstance().getLifecycleHandler().recordingPipeline
    }.getOrNull()
}

/**
 * Like sessionStopper, a failed getInstance is cached as null for the life of the process, because
 * the lazy initializer runs only once.
 */
internal val uploadManager: UploadManager? by lazy {
    try {
        UploadManager.getInstance()
    } catch (e: Exception) {
        null
    }
}
