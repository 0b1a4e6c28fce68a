/*
 * Stops recording sessions in two phases: stopSession reads the lifecycle state while holding the
 * shared stateMutex, and planStop turns that state into a plan to execute, to join an in-flight
 * stop, or to skip. The lock is then released and the plan is acted on. executeStopPlan runs
 * StopSessionJob on the IO dispatcher, then advances or fails the lifecycle, completes the
 * session's CompletableDeferred and reports the result to registered listeners. Listeners and
 * deferreds are both kept per local session id in concurrent maps, and awaitSessionStop waits on
 * the same deferreds, so a later caller can join a stop that an earlier one started.
 */
package app.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.log.Verbose.Companion.debugEnabled
import com.uxcam.screenaction.log.Verbose.Companion.logInternal
import com.uxcam.screenaction.log.Verbose.Companion.verboseEnabled
import com.uxcam.screenaction.log.Verbose.LogLevel
import com.uxcam.screenaction.log.Verbose.LogTag
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref

/**
 * Every read of lifecycleManager.stateFlow that leads to a state change in this class happens
 * while stateMutex is held, and the mutex is released before StopSessionJob runs.
 */
internal class SessionStopper(
    private val context: Context,
    private val stateMutex: Mutex,
    private val lifecycleManager: LifecycleManager
) : StopGateway {
    // Creates the shared SessionCoordinator on first use.
    internal val stopCoordinator: SessionCoordinator =
        ServiceContainer.getInstance().let { sdkCtx ->
            if (sdkCtx.sessionStarter == null) {
                // The new coordinator is stored back into the container, so later instances reuse
                // it instead of building another.
                sdkCtx.sessionStarter = SessionCoordinator(sdkCtx.getPipeline(), sdkCtx.getSessionStore(), sdkCtx.getCancelRegistry())
            }
            sdkCtx.sessionStarter!!
        }
    /**
     * StopSessionJob runs on this dispatcher, off the caller's thread.
     */
    private val stopDispatcher = Dispatchers.IO

    /**
     * Keyed by local session id; each value is a CopyOnWriteArrayList of MainThreadListener
     * wrappers, taken out whole by removeListeners when the stop finishes or is skipped.
     */
    private val listeners = ConcurrentHashMap<String, MutableList<FlagListener>>()
    /**
     * One deferred per session id, created lazily by sessionStateFor and removed in
     * executeStopPlan's finally block once the result is known.
     */
    private val sessionStates = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    companion object {
        // Only logs when verbose logging is on, and a logging failure is printed rather than
        // thrown.
        fun logStopSkip(state: LifecycleState, reason: String) {
            val tag = LogTag.SESSION
            if (verboseEnabled) {
                try {
                    logInternal("[SESSION_STOP_SKIP] State=$state Reason=$reason Result=false", LogLevel.WARNING, tag)
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
    }

    suspend fun stopSession(
        request: SessionContext?,
        isManual: Boolean,
        crashLog: String,
        skipUpload: Boolean,
        listener: FlagListener?
    ): Boolean {
        // Assigned inside the locked block and used after unlock, so the plan is decided
        // atomically against the state it was read from.
        var stopPlan: SessionBase
        stateMutex.lock()
        try {
            val currentState = lifecycleManager.stateFlow.value
            val tag = LogTag.SESSION

            stopPlan = if (request != null) {
                val sessionId = request.localSessionId
                val currentSessionId = currentState.name

                if (verboseEnabled && debugEnabled) {
                    try {
                        logInternal(
                            "[SESSION_STOP_REQUEST] Target=$sessionId Current=$currentSessionId LifecycleState=$currentState IsManual=$isManual IsCrashed=${crashLog.isNotEmpty()} SkipUpload=$skipUpload",
                            LogLevel.INFO,
                            tag
                        )
                    } catch (e: Exception) { e.printStackTrace() }
                }

                // The request's id is compared with the current state's name. For example, a
                // request for "A" while the state names "B" is stale: it becomes
                // ExecuteCommand("A", RollbackServiceStart), which executeStopPlan treats as a
                // non-transition.
                if (currentSessionId == sessionId) {
                    planStop(sessionId, currentState, isManual, crashLog, skipUpload, listener)
                } else {
                    if (verboseEnabled && debugEnabled) {
                        try {
                            logInternal(
                                "[SESSION_STOP_ROLLBACK] Target=$sessionId Current=$currentSessionId — stale session rollback",
                                LogLevel.INFO,
                                tag
                            )
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                    addListener(sessionId, listener)
                    ExecuteCommand(sessionId, RollbackServiceStart(request))
                }
            } else {
                // With no request, the current session is stopped, and a missing name becomes "",
                // which addListener answers with false at once.
                val currentSessionId = lifecycleManager.stateFlow.value.name ?: ""
                if (verboseEnabled && debugEnabled) {
                    try {
                        logInternal(
                            "[SESSION_STOP_REQUEST] LifecycleState=$currentState IsManual=$isManual IsCrashed=${crashLog.isNotEmpty()} SkipUpload=$skipUpload",
                            LogLevel.INFO,
                            LogTag.SESSION
                        )
                    } catch (e: Exception) { e.printStackTrace() }
                }
                planStop(currentSessionId, currentState, isManual, crashLog, skipUpload, listener)
            }
        } finally {
            stateMutex.unlock()
        }

        // Runs after the unlock because executeStopPlan and awaitSessionStop lock stateMutex
        // again, and a kotlinx Mutex is not reentrant.
        return when (stopPlan) {
            is ExecuteCommand -> executeStopPlan(stopPlan.localSessionId, stopPlan.stopPlan)
            is JoinRequest -> {
                // A join that does not ask to wait returns false at once; otherwise it waits for
                // the in-flight stop's deferred.
                if (!stopPlan.awaitCompletion) false else awaitSessionStop(stopPlan.localSessionId)
            }
            is SkipEvent -> {
                // The listener that planStop registered for a skipped stop is told false here, so
                // the caller still gets a callback when there is nothing to stop.
                val skippedListeners = removeListeners(stopPlan.localSessionId)
                for (skippedListener in skippedListeners) {
                    skippedListener.onFlagChanged(stopPlan.localSessionId, false)
                }
                false
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * The result is true only if StopSessionJob leaves its flag set and nothing throws. Any
     * exception completes the deferred with false and notifies listeners with false.
     */
    suspend fun executeStopPlan(localSessionId: String, stopPlan: Plan): Boolean {
        try {
            // Only RollbackServiceStart counts as a non-transition; every other plan moves the
            // lifecycle through background start and stop completion.
            val isTransition = stopPlan !is RollbackServiceStart
            val isManual = (stopPlan as? StopServiceSignal)?.isManual ?: false
            val skipUpload = (stopPlan as? StopServiceSignal)?.skipUpload ?: false

            val tag = LogTag.SESSION
            if (verboseEnabled && debugEnabled) {
                try {
                    logInternal(
                        "[SESSION_STOPPING] State=ACTIVE Stopping=true IsManual=$isManual SkipUpload=$skipUpload TriggeringUpload=${!skipUpload}",
                        LogLevel.INFO,
                        tag
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }

            // Rollback plans skip the lifecycle bookkeeping.
            if (isTransition) {
                try { lifecycleManager.markBackgroundStart() } catch (_: Exception) {}
            }

            try {
                var success = true
                withContext(stopDispatcher) {
                    // The flag starts true and is handed to StopSessionJob, so success is whatever
                    // value the job leaves in it.
                    val flag = Ref.BooleanRef().apply { element = true }
                    StopSessionJob(this@SessionStopper, stopPlan, flag).run()
                    success = flag.element
                }
                if (verboseEnabled) {
                    try {
                        logInternal("[SESSION_STOPPED] State=STOPPED SessionEnded=true", LogLevel.INFO, tag)
                    } catch (e: Exception) { e.printStackTrace() }
                }

                if (isTransition) {
                    // Advance the lifecycle state under stateMutex; it may hand back a queued session.
                    var pendingService: String? = null
                    var pendingListeners: List<FlagListener> = emptyList()
                    stateMutex.lock()
                    try {
                        // The state change, the deferred completion and the removal of listeners
                        // happen under one lock, so awaitSessionStop never sees a finished state
                        // whose deferred is still open.
                        pendingService = lifecycleManager.stopCompleted2()
                        sessionStateFor(localSessionId).complete(success)
                        pendingListeners = removeListeners(localSessionId)
                    } finally {
                        stateMutex.unlock()
                    }

                    // Listeners are called after unlock, so callback work never runs while
                    // stateMutex is held.
                    for (pendingListener in pendingListeners) {
                        pendingListener.onFlagChanged(localSessionId, success)
                    }

                    if (pendingService != null) {
                        if (verboseEnabled && debugEnabled) {
                            try {
                                logInternal("[SESSION_PENDING_START] Starting queued session: $pendingService", LogLevel.INFO, tag)
                            } catch (e: Exception) { e.printStackTrace() }
                        }
                    }
                } else {
                    // Rollback results skip the lifecycle update, so no lock is taken here.
                    sessionStateFor(localSessionId).complete(success)
                    for (pendingListener in removeListeners(localSessionId)) {
                        pendingListener.onFlagChanged(localSessionId, success)
                    }
                }

                return success
            } catch (e: Exception) {
                if (verboseEnabled) {
                    try {
                        logInternal(
                            "[SESSION_STOP_ERROR] Error=${e::class.java.simpleName} Message=${e.message} Stack=${e.stackTraceToString()}",
                            LogLevel.ERROR,
                            tag
                        )
                    } catch (ex: Exception) { ex.printStackTrace() }
                }

                var failedListeners: List<FlagListener> = emptyList()
                // A failed transition moves the lifecycle to failure with INTERNAL_ERROR, and the
                // exception message becomes "" when it is null.
                if (isTransition) {
                    stateMutex.lock()
                    try {
                        lifecycleManager.failSession(
                            VerifyFailureCode.INTERNAL_ERROR,
                            e.message ?: ""
                        )
                        sessionStateFor(localSessionId).complete(false)
                        failedListeners = removeListeners(localSessionId)
                    } finally {
                        stateMutex.unlock()
                    }
                } else {
                    sessionStateFor(localSessionId).complete(false)
                    failedListeners = removeListeners(localSessionId)
                }

                for (failedListener in failedListeners) {
                    failedListener.onFlagChanged(localSessionId, false)
                }
                // Cancellation is rethrown only after waiters and listeners have been given false,
                // so coroutine cancellation still reaches the caller.
                if (e is CancellationException) throw e
                return false
            }
        } finally {
            // Removed whether the stop succeeded or failed. A later awaitSessionStop for this id
            // then finds no deferred and falls back to checking for FailedState.
            sessionStates.remove(localSessionId)
        }
    }

    /**
     * Called while stateMutex is held. Running and starting states stop with a reason, a Stopping
     * state is joined, verifying or initializing states stop or cancel before the service starts,
     * and finished states are skipped.
     */
    suspend fun planStop(
        localSessionId: String,
        currentState: LifecycleState,
        isManual: Boolean,
        crashLog: String,
        skipUpload: Boolean,
        listener: FlagListener?
    ): SessionBase {
        var actualSessionId = localSessionId

        val stopResult: AbstractBoxBase = when (currentState) {
            is RunningState, is ServiceStarting -> {
                // The first matching case wins. With a crash log and isManual true the reason is
                // CRASH; with skipUpload and isManual both true it is CANCELLED.
                val reason = when {
                    crashLog.isNotEmpty() -> StopReason.CRASH
                    skipUpload -> StopReason.CANCELLED
                    isManual -> StopReason.MANUAL
                    else -> StopReason.BACKGROUND
                }
                lifecycleManager.stopSession2(reason)
            }
            is Stopping -> {
                addListener(actualSessionId, listener)
                val tag = LogTag.SESSION
                if (verboseEnabled && debugEnabled) {
                    try {
                        logInternal("[SESSION_STOP_JOIN] Joining in-flight stop for $actualSessionId", LogLevel.INFO, tag)
                    } catch (e: Exception) { e.printStackTrace() }
                }
                return JoinRequest(actualSessionId, crashLog.isNotEmpty())
            }
            is VerifyingSession, is InitializingState -> {
                val reason = if (skipUpload) StopReason.CANCELLED else StopReason.BACKGROUND
                val result = lifecycleManager.stopSession2(reason)
                // The lifecycle may name a different session than the caller passed, so plan and
                // listeners follow the id from the result; when the result carries none, the
                // original id is kept.
                actualSessionId = when (result) {
                    is StoppingSession -> result.session.localSessionId
                    is CancellingState -> result.sessionId
                    else -> null
                } ?: localSessionId
                result
            }
            is Stopped, is Idle, is FailedState -> {
                addListener(actualSessionId, listener)
                logStopSkip(currentState, "AlreadyStopped")
                return SkipEvent(actualSessionId)
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // Listeners are added on this path too, like the other skip branches.
        if (stopResult !is StoppingSession && stopResult !is CancellingState) {
            addListener(actualSessionId, listener)
            logStopSkip(lifecycleManager.stateFlow.value, "AlreadyStopping")
            return SkipEvent(actualSessionId)
        }

        // Registered before the plan is returned, so executeStopPlan's removeListeners call finds
        // this listener.
        addListener(actualSessionId, listener)

        val plan: Plan = when (stopResult) {
            is StoppingSession -> {
                StopServiceSignal(stopResult.session, isManual, crashLog, skipUpload)
            }
            is CancellingState -> {
                CancelVerification(stopResult.sessionId)
            }
            is AlreadyStoppingState, is NotRunningState -> {
                NoOpSession(localSessionId)
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // Logs only for stops that began before the service was running.
        if (currentState !is RunningState && currentState !is ServiceStarting) {
            val tag = LogTag.SESSION
            if (verboseEnabled && debugEnabled) {
                try {
                    logInternal(
                        "[SESSION_STOP_PRE_SERVICE] State=$currentState Transitioned=Stopping Plan=${plan::class.simpleName}",
                        LogLevel.INFO,
                        tag
                    )
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        return ExecuteCommand(actualSessionId, plan)
    }

    /** The background stop of SessionLifecycleCoordinator: stops whatever session is current. */
    override suspend fun stopSession(isManual: Boolean, reason: String, skipUpload: Boolean): Boolean =
        stopSession(null, isManual, reason, skipUpload, null)

    /**
     * Waits for whatever session is currently stopping and discards its result.
     */
    override suspend fun awaitStopCompletion() {
        awaitSessionStop(null)
    }

    suspend fun awaitSessionStop(localSessionId: String?): Boolean {
        var pendingStop: CompletableDeferred<Boolean>? = null

        stateMutex.lock()
        try {
            val current = lifecycleManager.stateFlow.value
            // With no id given, the session being stopped is used. If nothing is stopping,
            // resolvedId stays null and the result depends only on the current state.
            val resolvedId = localSessionId ?: (current as? Stopping)?.stoppingSessionId
            if (resolvedId != null) {
                // A new deferred is created only for the session currently in Stopping, whose stop
                // will complete it; any other id can only reuse an existing deferred.
                pendingStop = if (current is Stopping && current.stoppingSessionId == resolvedId) {
                    sessionStateFor(resolvedId)
                } else {
                    sessionStates[resolvedId]
                }
            }
        } finally {
            stateMutex.unlock()
        }

        return if (pendingStop == null) {
            // With nothing to wait on, the result is true unless the lifecycle is in FailedState.
            lifecycleManager.stateFlow.value !is FailedState
        } else {
            // Awaited after unlock, so executeStopPlan can take the mutex to complete it.
            pendingStop.await()
        }
    }

    fun removeListeners(localSessionId: String): List<FlagListener> {
        // An empty id never has stored listeners, because addListener answers those at once.
        if (localSessionId.isEmpty()) return emptyList()
        return listeners.remove(localSessionId) ?: emptyList()
    }

    fun addListener(localSessionId: String, listener: FlagListener?) {
        if (listener == null) return
        // Each listener is wrapped with a main-looper Handler before it is stored or called.
        val mainThreadListener = MainThreadListener(Handler(Looper.getMainLooper()), listener)
        if (localSessionId.isEmpty()) {
            // An empty id cannot be matched later, so the listener is told false immediately and
            // is not stored.
            mainThreadListener.onFlagChanged("", false)
            return
        }
        listeners.getOrPut(localSessionId) { CopyOnWriteArrayList() }.add(mainThreadListener)
    }

    fun sessionStateFor(localSessionId: String): CompletableDeferred<Boolean> {
        // getOrPut returns the existing deferred when there is one, so every caller for the same
        // id shares a single result.
        return sessionStates.getOrPut(localSessionId) { CompletableDeferred() }
    }
}
