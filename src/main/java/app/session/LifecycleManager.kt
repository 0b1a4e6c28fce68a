/*
 * Tracks one recording session at a time through the states Idle, Verifying, Initializing (CONTEXT
 * phase, then ACTIVITY phase), ServiceStarting, Running, Stopping, Stopped and Failed, and
 * publishes each state and a combined snapshot as StateFlows. Callers move a session forward with
 * startSession2, verificationCompleted, contextPhaseCompleted, requestServiceStart and
 * acknowledgeServiceStarted. They end it with stopSession2 or evaluateSession, then stopCompleted2
 * or cancelCompleted2, which may promote a queued session into verification. Every suspend
 * transition runs under a coroutine mutex and bumps or checks a shared epoch, so leases and
 * callbacks from a superseded attempt are refused. Background and foreground commands adjust a
 * timing snapshot and return side-effect events, while a separate reentrant lock guards the
 * session clock and cached recording anchor for synchronous callers.
 */
package app.session

import android.content.Context
import app.timing.MainThreadPoster
import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns all lifecycle state. timeSource may be null; markBackgroundStart, accountBackgroundTime and
 * resolveSession then return early, and resetLocked skips the clock fields.
 */
internal class LifecycleManager(
    internal val timeSource: SessionClock?,
) {

    /**
     * A coroutine Mutex is not reentrant, so code running under it must not call another method
     * here that takes it. The synchronous helpers called from inside (publishState,
     * clearPendingFor, resetLocked, setEpochPolicy, markCancelled) do not take it.
     */
    private val lifecycleMutex = Mutex() // Thread-safe state transitions

    /**
     * Current lifecycle state. getStatus, hasActiveSession, markBackgroundStart,
     * accountBackgroundTime and resolveSession read it without lifecycleMutex.
     */
    internal val stateFlow = MutableStateFlow<LifecycleState>(Idle)
    /**
     * Bumped when an attempt is abandoned or replaced: a new verification, a stop, a cancel or a
     * promoted queued session. A StartLease records the value at grant time, and the lease checks
     * accept it only while it is unchanged. Example: a lease granted at epoch 4 is refused once
     * stopSession2 raises the epoch to 5.
     */
    internal val epoch = AtomicLong(0) // Monotonic epoch for stale callback prevention
    /**
     * Background pause bookkeeping, replaced by handleCommand, setEpochPolicy and resetTiming and
     * included in every published snapshot.
     */
    @Volatile private var timingState = TimingSnapshot()
    /**
     * Either SessionRequested naming a session whose cancel was requested, or NoLease. While it
     * names a session, shouldProceed2, isLeaseValid and the promotion path of
     * acknowledgeServiceStarted refuse that session. clearPendingFor resets it when the stop
     * completes.
     */
    @Volatile internal var pendingCancel: PendingCancelState = NoLease // Cancellation intent
    /**
     * Id queued to start once the current stop finishes. Only the suspend methods read or write
     * it, all under lifecycleMutex, and a newer queued id overwrites an older one.
     */
    private var pendingSessionId: String? = null
    /**
     * Session context of the session being stopped or cancelled. It is null when that session
     * never got past verification, since no context exists yet.
     */
    @Volatile internal var pendingTarget: SessionContext? = null
    /**
     * Lease granted by requestServiceStart. Every transition that abandons the start clears it, so
     * a late acknowledgement carrying the old lease fails the equality check.
     */
    @Volatile private var activeLease: StartLease? = null // Current active lease
    /**
     * Guards the session clock, currentSessionId and cachedStatus for callers that cannot suspend.
     * When both locks are held, lifecycleMutex is taken first, because resetLocked runs inside it.
     */
    internal val stateLock = ReentrantLock()
    /**
     * Anchor returned by the last timeSource.start in resolveSession. It is reused while the same
     * session stays current and cleared by resetLocked.
     */
    @Volatile internal var cachedStatus: RecordingAnchor? = null
    /**
     * Set by resolveSession and cleared by resetLocked. hasActiveSession requires it to match the
     * current session.
     */
    @Volatile private var currentSessionId: String? = null
    /**
     * Seeded from the fields above, so it must stay declared after them. Property initializers run
     * in declaration order, and an earlier position would read those fields before they are set.
     */
    private val snapshotFlow = MutableStateFlow(
        LifecycleSnapshot(
            state = stateFlow.value,
            timingSnapshot = timingState,
            pendingCancel = pendingCancel,
            epoch = epoch.get()
        )
    )
    val state: StateFlow<LifecycleState> = stateFlow.asStateFlow()
    /**
     * Changes only when publishState runs, which every transition here does after writing state,
     * timing or the cancel marker.
     */
    val publicSnapshot: StateFlow<LifecycleSnapshot> = snapshotFlow.asStateFlow()

    /**
     * Runs the commands posted by dispatchCommand. SupervisorJob keeps one failing command from
     * cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    companion object {
        // The volatile read, together with the synchronized re-check in initialize, makes
        // concurrent first calls build only one manager.
        @Volatile
        @JvmField
        internal var INSTANCE: LifecycleManager? = null

        /** The process-wide manager, or null before [initialize]. */
        @JvmStatic
        val instance: LifecycleManager? get() = INSTANCE

        /** Creates the process-wide manager with its session clock once; later calls keep it. */
        @JvmStatic
        fun initialize(context: Context): LifecycleManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: LifecycleManager(SessionClock()).also { INSTANCE = it }
            }
    }

    /**
     * Moves an in-progress or running session to Stopping with the given reason and returns the
     * clean-up the caller must run. Running and ServiceStarting give StoppingSession. Initializing
     * gives CancellingState with its context, and Verifying gives CancellingState with null
     * because no context exists yet. Each of these branches bumps the epoch and drops the lease
     * first, so in-flight start callbacks are refused. A second call while Stopping returns
     * AlreadyStoppingState; Idle, Stopped and Failed return NotRunningState and change nothing.
     */
    internal suspend fun stopSession2(reason: StopReason): AbstractBoxBase {
        return lifecycleMutex.withLock {
            val stateSnapshot = stateFlow.value
            logDebug("[LIFECYCLE] stopSession() current=$stateSnapshot")

            when (stateSnapshot) {
                is RunningState -> {
                    val session = stateSnapshot.session
                    epoch.incrementAndGet()
                    activeLease = null
                    // Runs before the state write, so the snapshot published below already carries
                    // the adjusted timing.
                    setEpochPolicy(reason)
                    pendingTarget = session
                    val next = Stopping(session.localSessionId, session.backendSessionId, reason)
                    stateFlow.value = next
                    publishState()
                    logDebug("[LIFECYCLE] State -> Stopping(${session.localSessionId})")
                    StoppingSession(session)
                }

                is VerifyingSession -> {
                    val localSessionId = stateSnapshot.localSessionId
                    epoch.incrementAndGet()
                    activeLease = null
                    setEpochPolicy(reason)
                    pendingTarget = null
                    val next = Stopping(localSessionId, null, reason)
                    stateFlow.value = next
                    publishState()
                    logDebug("[LIFECYCLE] State -> Stopping($localSessionId) [cancelling verification]")
                    CancellingState(localSessionId, null)
                }

                is InitializingState -> {
                    val session = stateSnapshot.session
                    epoch.incrementAndGet()
                    activeLease = null
                    setEpochPolicy(reason)
                    pendingTarget = session
                    val next = Stopping(session.localSessionId, session.backendSessionId, reason)
                    stateFlow.value = next
                    publishState()
                    logDebug("[LIFECYCLE] State -> Stopping(${session.localSessionId}) [cancelling init]")
                    CancellingState(session.localSessionId, session)
                }

                is ServiceStarting -> {
                    val session = stateSnapshot.session
                    epoch.incrementAndGet()
                    activeLease = null
                    setEpochPolicy(reason)
                    pendingTarget = session
                    val next = Stopping(session.localSessionId, session.backendSessionId, reason)
                    stateFlow.value = next
                    publishState()
                    logDebug("[LIFECYCLE] State -> Stopping(${session.localSessionId}) [service starting]")
                    StoppingSession(session)
                }

                is Stopping -> {
                    logDebug("[LIFECYCLE] Already stopping, ignoring")
                    AlreadyStoppingState.INSTANCE
                }

                else -> {
                    logDebug("[LIFECYCLE] Not running, nothing to stop")
                    NotRunningState.INSTANCE
                }
            }
        }
    }

    /**
     * Grants the service start only from Initializing in the ACTIVITY phase for the same local id,
     * which contextPhaseCompleted sets up. The lease captures the current epoch without bumping
     * it, so it stays valid until the next abandoning transition. Any other state or id returns
     * SessionRejected and changes nothing.
     */
    internal suspend fun requestServiceStart(r: SessionContext): ServiceStartDecision =
        lifecycleMutex.withLock {
            val next = when (val s = stateFlow.value) {

                is InitializingState -> {
                    if (s.session.localSessionId != r.localSessionId ||
                        s.phase != Phase.ACTIVITY
                    ) {
                        logWarning("[LIFECYCLE] serviceStartRequested ignored - state=$s")
                        SessionRejected("Invalid initialization phase for service start")
                    } else {
                        // Create lease
                        val lease = StartLease(
                            epoch = epoch.get(),
                            localSessionId = r.localSessionId
                        )

                        activeLease = lease

                        // Transition to ServiceStarting
                        val next1 = ServiceStarting(r)
                        stateFlow.value = next1
                        publishState()
                        logDebug("[LIFECYCLE] State -> ServiceStarting(${r.localSessionId})")

                        Granted(lease)
                    }
                }

                is ServiceStarting -> {
                    if (s.session.localSessionId == r.localSessionId) {
                        logWarning("[LIFECYCLE] serviceStartRequested ignored - state=$s")
                        SessionRejected("Service start already in progress")
                    } else {
                        logWarning("[LIFECYCLE] serviceStartRequested ignored - state=$s")
                        SessionRejected("Different session is already service-starting")
                    }
                }

                else -> {
                    logWarning("[LIFECYCLE] serviceStartRequested ignored - state=$s")
                    SessionRejected("Lifecycle state does not allow service start")
                }
            }

            next
        }

    /**
     * Starts verification at once when nothing is active. If another session is verifying,
     * initializing, service-starting or running, that one moves to Stopping with CANCELLED and the
     * new id is queued in pendingSessionId; stopCompleted2 or cancelCompleted2 later promotes it.
     * A request for the id already in progress returns AlreadyStarting or AlreadyRunningState and
     * changes nothing.
     */
    internal suspend fun startSession2(sessionId: String): LifecycleStartResult {
        return lifecycleMutex.withLock {
            val current = stateFlow.value
            logDebug("[LIFECYCLE] startSession($sessionId) current=$current")

            when (current) {
                is Idle,
                is Stopped,
                is FailedState -> {
                    // Can accept new session immediately

                    epoch.incrementAndGet()
                    activeLease = null
                    // Null clears a cancel marker whichever session it names, since no session is
                    // active in these states.
                    clearPendingFor(null)

                    resetTiming()
                    pendingTarget = null

                    val nextState = VerifyingSession(sessionId)
                    stateFlow.value = nextState
                    publishState()
                    logDebug("[LIFECYCLE] State -> Verifying($sessionId)")

                    Proceed
                }

                is VerifyingSession -> {
                    // Check if it's the same session
                    if (current.localSessionId == sessionId) {
                        logDebug("[LIFECYCLE] Same session already verifying, ignoring")
                        AlreadyStarting
                    } else {
                        logDebug("[LIFECYCLE] Different session verifying, auto-cancelling and queueing")
                        // Auto-cancel current verification
                        epoch.incrementAndGet()
                        activeLease = null
                        pendingSessionId = sessionId
                        pendingTarget = null

                        val next = Stopping(current.localSessionId, null, StopReason.CANCELLED)
                        stateFlow.value = next
                        publishState()
                        QueuedState.INSTANCE
                    }
                }

                is InitializingState -> {
                    if (current.session.localSessionId == sessionId) {
                        logDebug("[LIFECYCLE] Same session already initializing, ignoring")
                        AlreadyStarting
                    } else {
                        logDebug("[LIFECYCLE] Different session initializing, auto-cancelling and queueing")
                        // Auto-cancel current initialization
                        epoch.incrementAndGet()
                        activeLease = null
                        pendingSessionId = sessionId
                        pendingTarget = current.session

                        val next = Stopping(
                            current.session.localSessionId,
                            current.session.backendSessionId,
                            StopReason.CANCELLED
                        )
                        stateFlow.value = next
                        publishState()
                        QueuedState.INSTANCE
                    }
                }

                is ServiceStarting -> {
                    if (current.session.localSessionId == sessionId) {
                        logDebug("[LIFECYCLE] Same session already service-starting, ignoring")
                        AlreadyStarting
                    } else {
                        logDebug("[LIFECYCLE] Different session service-starting, auto-stopping and queueing")
                        // Auto-cancel current service start
                        epoch.incrementAndGet()
                        activeLease = null
                        pendingSessionId = sessionId
                        pendingTarget = current.session

                        val next = Stopping(
                            current.session.localSessionId,
                            current.session.backendSessionId,
                            StopReason.CANCELLED
                        )
                        stateFlow.value = next
                        publishState()
                        QueuedState.INSTANCE
                    }
                }

                is RunningState -> {
                    if (current.session.localSessionId == sessionId) {
                        logDebug("[LIFECYCLE] Same session already running, ignoring")
                        AlreadyRunningState.INSTANCE
                    } else {
                        logDebug("[LIFECYCLE] Different session running, auto-stopping and queueing")
                        // Auto-stop current session
                        epoch.incrementAndGet()
                        activeLease = null
                        pendingSessionId = sessionId
                        pendingTarget = current.session

                        val next = Stopping(
                            current.session.localSessionId,
                            current.session.backendSessionId,
                            StopReason.CANCELLED
                        )
                        stateFlow.value = next
                        publishState()
                        QueuedState.INSTANCE
                    }
                }

                is Stopping -> {
                    // A restart of the very id being stopped is refused rather than queued. A
                    // different id overwrites any earlier queued id, so only the latest request
                    // survives. Example: with A stopping, starting B and then C leaves C queued
                    // and B dropped.
                    if (current.stoppingSessionId == sessionId) {
                        logWarning("[LIFECYCLE] REJECTING restart of session being stopped: $sessionId")
                        StopRestartRejected()
                    } else if (pendingSessionId == sessionId) {
                        logDebug("[LIFECYCLE] Same session already queued, ignoring")
                        AlreadyQueuedState.INSTANCE
                    } else {
                        logDebug("[LIFECYCLE] Queueing different session: $sessionId")
                        pendingSessionId = sessionId
                        QueuedState.INSTANCE
                    }
                }
            }
        }
    }

    /**
     * Advances Verifying(id) to Initializing in the CONTEXT phase and returns true. A result for
     * an id that is no longer verifying, because it was stopped or replaced meanwhile, is ignored
     * and returns false.
     */
    internal suspend fun verificationCompleted(session: SessionContext): Boolean =
        lifecycleMutex.withLock {
            val current = stateFlow.value
            if (current is VerifyingSession && current.localSessionId == session.localSessionId) {
                pendingTarget = null
                activeLease = null

                val nextState = InitializingState(session, Phase.CONTEXT)
                stateFlow.value = nextState
                publishState()
                logDebug("[LIFECYCLE] State -> Initializing(${session.localSessionId}, CONTEXT)")
                true
            } else {
                logWarning("[LIFECYCLE] verificationCompleted ignored - state=$current, expected Verifying(${session.localSessionId})")
                false
            }
        }

    /**
     * Only the session still verifying can fail this way. Unlike failSession, it leaves the queued
     * id, the cancel marker and the clock untouched.
     */
    internal suspend fun verificationFailed(
        localSessionId: String,
        failureCode: VerifyFailureCode,
        message: String?
    ) {
        lifecycleMutex.withLock {
            val current = stateFlow.value
            if (current is VerifyingSession && current.localSessionId == localSessionId) {
                val next = FailedState(failureCode, message)
                stateFlow.value = next
                publishState()
                logDebug("[LIFECYCLE] State -> Failed($failureCode, $message)")
            } else {
                logWarning("[LIFECYCLE] verificationFailed ignored - state=$current")
            }
        }
    }

    /**
     * Second initialization step, from CONTEXT to ACTIVITY for the same id. ACTIVITY is the only
     * phase requestServiceStart accepts.
     */
    internal suspend fun contextPhaseCompleted(session: SessionContext): Boolean =
        lifecycleMutex.withLock {
            val current = stateFlow.value
            if (current is InitializingState && current.session.localSessionId == session.localSessionId && current.phase == Phase.CONTEXT) {
                val next = InitializingState(session, Phase.ACTIVITY)
                stateFlow.value = next
                publishState()
                logDebug("[LIFECYCLE] State -> Initializing(${session.localSessionId}, ACTIVITY)")
                true
            } else {
                logWarning("[LIFECYCLE] contextPhaseCompleted ignored - state=$current")
                false
            }
        }

    /**
     * An already-running session with the lease's id returns true, so repeated acknowledgements
     * are harmless. Promotion to Running needs all of these: ServiceStarting for that id, the very
     * lease held in activeLease, an unchanged epoch and no pending cancel for the id. The lease is
     * then cleared so it cannot be used again.
     */
    internal suspend fun acknowledgeServiceStarted(lease: StartLease): Boolean =
        lifecycleMutex.withLock {
            val s = stateFlow.value
            if (s is RunningState && s.session.localSessionId == lease.localSessionId) {
                true
            } else if (s is ServiceStarting && s.session.localSessionId == lease.localSessionId && activeLease == lease && lease.epoch == epoch.get() && !isPendingCancel(
                    lease.localSessionId
                )
            ) {
                val next = RunningState(s.session)
                stateFlow.value = next
                publishState()
                activeLease = null
                logDebug("[LIFECYCLE] ackServiceStarted -> Running(${lease.localSessionId})")
                true
            } else {
                logWarning("[LIFECYCLE] ackServiceStarted ignored - lease=$lease state=$s activeLease=$activeLease epoch=${epoch.get()}")
                false
            }
        }

    /**
     * Applies the same checks as the promotion path of acknowledgeServiceStarted without changing
     * any state.
     */
    internal suspend fun isLeaseValid(lease: StartLease): Boolean =
        lifecycleMutex.withLock {
            val s = stateFlow.value
            s is ServiceStarting && s.session.localSessionId == lease.localSessionId && activeLease == lease &&
                lease.epoch == epoch.get() && !isPendingCancel(lease.localSessionId)
        }

    /**
     * Handles a session left in ServiceStarting: performs the same reset as failSession and lands
     * in Failed with INTERNAL_ERROR. If the session has already moved on, it returns false and
     * changes nothing.
     */
    internal suspend fun failStuckServiceStarting(localSessionId: String): Boolean =
        lifecycleMutex.withLock {
            val s = stateFlow.value
            if (s is ServiceStarting && s.session.localSessionId == localSessionId) {
                logWarning("[LIFECYCLE] State stuck in ServiceStarting for $localSessionId, transitioning to Failed")
                pendingSessionId = null
                pendingTarget = null
                activeLease = null
                clearPendingFor(null)
                resetTiming()
                resetLocked()
                val v = FailedState(VerifyFailureCode.INTERNAL_ERROR, "ServiceStarting not resolved for session $localSessionId")
                stateFlow.value = v
                publishState()
                true
            } else {
                false
            }
        }

    /**
     * Finishes a stop for the given id. It clears the queued id, target, lease, that session's
     * cancel marker and the clock. It then either promotes the queued id into Verifying with a
     * fresh epoch and returns it, or goes to Stopped and returns null. A call for an id other than
     * the one stopping returns null and changes nothing.
     */
    internal suspend fun cancelCompleted2(localSessionId: String): String? {
        return lifecycleMutex.withLock {
            val current = stateFlow.value
            logDebug("[LIFECYCLE] cancelCompleted($localSessionId) current=$current")

            if (current is Stopping && current.stoppingSessionId == localSessionId) {
                val localSessionId2 = current.stoppingSessionId
                val pending = pendingSessionId
                pendingSessionId = null
                pendingTarget = null
                activeLease = null
                // Clears the marker only if it names this session, so a cancel recorded for a
                // different session survives.
                clearPendingFor(localSessionId2)
                resetLocked()
                if (pending != null) {
                    // Bumped for the promoted session, so callbacks still holding the stopped
                    // session's epoch cannot match the new attempt.
                    epoch.incrementAndGet()
                    stateFlow.value = VerifyingSession(pending)
                    publishState()
                    logDebug("[LIFECYCLE] State -> Verifying($pending) [cancel completed, pending promoted]")
                    pending
                } else {
                    stateFlow.value = Stopped
                    publishState()
                    logDebug("[LIFECYCLE] State -> Stopped [cancel completed]")
                    null
                }
            } else {
                logWarning("[LIFECYCLE] cancelCompleted($localSessionId) called but state is $current")
                null
            }
        }
    }

    /**
     * Same completion as cancelCompleted2, but it does not check which session is stopping: any
     * Stopping state is finished. A non-null result is the queued session the caller must now
     * verify.
     */
    internal suspend fun stopCompleted2(): String? = lifecycleMutex.withLock {
        val current = stateFlow.value
        logDebug("[LIFECYCLE] stopCompleted() current=$current")

        when (current) {
            is Stopping -> {
                val localSessionId = current.stoppingSessionId
                val pending = pendingSessionId
                pendingSessionId = null
                pendingTarget = null
                activeLease = null
                clearPendingFor(localSessionId)
                resetLocked()

                if (pending != null) {
                    epoch.incrementAndGet()
                    stateFlow.value = VerifyingSession(pending)
                    publishState()
                    logDebug("[LIFECYCLE] State -> Verifying($pending) [pending session]")
                    return@withLock pending
                } else {
                    stateFlow.value = Stopped
                    publishState()
                    logDebug("[LIFECYCLE] State -> Stopped")
                    return@withLock null
                }
            }

            else -> {
                logWarning("[LIFECYCLE] stopCompleted called but not in Stopping state")
                return@withLock null
            }
        }
    }

    /**
     * Applies one timing or background command and returns the current state, the side-effect
     * events collected in effects, and the epoch. No branch writes the lifecycle state; stopping
     * or restarting is left to whoever acts on the returned events. publishState runs for every
     * command, so timing changes reach publicSnapshot.
     */
    suspend fun handleCommand(b: ConfigCommand): LifecycleTransition =
        lifecycleMutex.withLock {
            val effects = mutableListOf<State>()
            when (b) {
                is ShortBreakConfig -> {
                    // Negative delays are clamped to zero; for example, -5 becomes 0.
                    val delayMs = max(b.delayMs, 0L)
                    val armed = timingState.backgroundAtMs != 0L
                    // A zero delay while a background timestamp is set goes through
                    // TimingSnapshot.copy. Any other value builds a new snapshot holding only the
                    // new delay.
                    timingState = if (delayMs == 0L && armed) {
                        TimingSnapshot.copy(timingState, 0L, 0L, false, false, 30)
                    } else {
                        TimingSnapshot(delayMs, 0L, 0L, false, false)
                    }
                }

                is ConfigCommand.Reset -> {
                    timingState = TimingSnapshot(0L, 0L, 0L, false, false)
                }

                is ConfigCommand.ClearPause -> {
                    timingState = TimingSnapshot.copy(timingState, 0L, 0L, false, false, 15)
                }

                is BackgroundEvent -> {
                    val current = stateFlow.value
                    val timing = timingState
                    // A repeated background event while a delayed stop is already armed is
                    // ignored, so the first timestamp is kept.
                    if (!(timing.armedDelayMs > 0L && timing.backgroundAtMs > 0L)) {
                        // With a configured delay, the stop is deferred: the delay and the event
                        // time are copied into the snapshot, PauseAllowanceEvent(true) is emitted,
                        // and the foreground branch decides later.
                        if (timingState.configuredDelayMs > 0L) {
                            timingState = TimingSnapshot.copy(timingState, timingState.configuredDelayMs, b.timestampMs, true, true, 1)
                            effects.add(PauseAllowanceEvent(true))
                        } else {
                            // Without a delay, the session stops at once. StopSession is emitted
                            // only for an in-progress state and carries whether a cancel is
                            // already pending for the state's name.
                            timingState = TimingSnapshot.copy(timingState, 0L, 0L, true, false, 1)
                            if (current is RunningState || current is ServiceStarting || current is InitializingState || current is VerifyingSession) {
                                val sessionId = current.name
                                val cancelled = sessionId != null && sessionId.isNotEmpty() && isPendingCancel(sessionId)
                                effects.add(StopSession(cancelled))
                            }
                        }
                    }
                }

                is AppMovedToForeground -> {
                    val timing = timingState
                    if (timing.armedDelayMs > 0L && timing.backgroundAtMs > 0L) {
                        // Elapsed time is clamped at zero if the event time is earlier than the
                        // background mark. Example: backgroundAtMs 1000, timestamp 4000 and
                        // armedDelayMs 5000 give 3000 < 5000, so BackgroundResumeEvent(3000,
                        // configured delay) is emitted. At timestamp 7000, the 6000 ms exceed the
                        // delay, and StopSession(false) plus DefaultState are emitted instead.
                        val elapsedMs = max(b.timestampMs - timingState.backgroundAtMs, 0L)
                        val armedDelayMs = timingState.armedDelayMs
                        val stopDelayMs = timingState.configuredDelayMs
                        val withinDelay = elapsedMs < armedDelayMs
                        timingState = TimingSnapshot.copy(timingState, 0L, 0L, false, false, 1)
                        effects.add(PauseAllowanceEvent(false))
                        if (withinDelay) {
                            effects.add(BackgroundResumeEvent(elapsedMs, stopDelayMs))
                        } else {
                            effects.add(StopSession(false))
                            effects.add(DefaultState.INSTANCE)
                        }
                    } else {
                        // Read before timingState is replaced on the next line, so the decision
                        // below uses the value from the earlier background event.
                        val wasBackgroundStopped = timingState.backgroundStopped
                        timingState = TimingSnapshot.copy(timingState, 0L, 0L, false, false, 7)
                        val current = stateFlow.value
                        val canRestart = when (current) {
                            is Stopped -> true
                            // Only some failure codes allow a restart on return to foreground
                            is FailedState -> when (current.reason.ordinal) {
                                0, 3, 4, 6 -> true
                                1, 2, 5 -> false
                                else -> throw NoWhenBranchMatchedException()
                            }
                            else -> false
                        }
                        // DefaultState is emitted only when the earlier background event marked a
                        // stop and the current state permits a new start.
                        if (wasBackgroundStopped && canRestart) {
                            effects.add(DefaultState.INSTANCE)
                        }
                    }
                }
            }
            publishState()
            LifecycleTransition(stateFlow.value, effects, epoch.get())
        }

    /**
     * Decides how to cancel sessionId and, where the session is live, moves it to Stopping at
     * once. With a cancel already pending, the result is JoinExistingStop if that session is the
     * one stopping, else NoOpAlreadyCancelled. Verifying and Initializing give PreServiceCancel,
     * with an abort only for verification; ServiceStarting and Running give StartOrRunningCancel.
     * An id that is not current gives NoOpNotFound. The epoch parameter shadows the field and is
     * stored as the caller's value.
     */
    suspend fun evaluateSession(
        sessionId: String,
        epoch: Int,
    ): Plan {
        return lifecycleMutex.withLock {
            val current = stateFlow.value
            when {
                isPendingCancel(sessionId) -> {
                    when (current) {
                        is Stopping -> {
                            if (current.stoppingSessionId != sessionId) {
                                NoOpAlreadyCancelled(sessionId)
                            } else {
                                JoinExistingStop(
                                    sessionId,
                                    current.backendSessionId
                                )
                            }
                        }
                        else -> NoOpAlreadyCancelled(sessionId)
                    }
                }

                current is VerifyingSession -> {
                    if (current.localSessionId != sessionId) {
                        NoOpNotFound(sessionId)
                    } else {
                        markCancelled(sessionId, epoch, null)
                        PreServiceCancel(
                            sessionId,
                            null,
                            null,
                            requiresVerificationAbort = true
                        )
                    }
                }

                current is InitializingState -> {
                    val sessionRequest = current.session
                    if (sessionRequest.localSessionId != sessionId) {
                        NoOpNotFound(sessionId)
                    } else {
                        markCancelled(sessionId, epoch, sessionRequest)
                        PreServiceCancel(
                            sessionId,
                            sessionRequest,
                            sessionRequest.backendSessionId,
                            requiresVerificationAbort = false
                        )
                    }
                }

                current is ServiceStarting -> {
                    val sessionRequest = current.session
                    if (sessionRequest.localSessionId != sessionId) {
                        NoOpNotFound(sessionId)
                    } else {
                        markCancelled(sessionId, epoch, sessionRequest)
                        StartOrRunningCancel(sessionId, sessionRequest, sessionRequest.backendSessionId)
                    }
                }

                current is RunningState -> {
                    val sessionRequest = current.session
                    if (sessionRequest.localSessionId != sessionId) {
                        NoOpNotFound(sessionId)
                    } else {
                        markCancelled(sessionId, epoch, sessionRequest)
                        StartOrRunningCancel(sessionId, sessionRequest, sessionRequest.backendSessionId)
                    }
                }

                current is Stopping -> {
                    if (current.stoppingSessionId != sessionId) {
                        NoOpNotFound(sessionId)
                    } else {
                        // No epoch bump here: the session is already Stopping, so only the cancel
                        // marker is added and later checks refuse the session.
                        pendingCancel = SessionRequested(sessionId, epoch, this@LifecycleManager.epoch.get())
                        publishState()
                        JoinExistingStop(sessionId, current.backendSessionId)
                    }
                }

                else -> NoOpNotFound(sessionId)
            }
        }
    }

    /**
     * Performs the cancel transition for evaluateSession, which calls it with lifecycleMutex held.
     * It bumps the epoch, drops the lease, and records the caller's epoch plus the new manager
     * epoch in the cancel marker. It then moves to Stopping with CANCELLED. request is null for a
     * session still verifying, which leaves the backend id null as well.
     */
    fun markCancelled(
        sessionId: String,
        epoch: Int,
        request: SessionContext?
    ) {
        this.epoch.incrementAndGet()
        activeLease = null
        pendingCancel = SessionRequested(sessionId, epoch, this.epoch.get())
        pendingTarget = request
        stateFlow.value = Stopping(sessionId, request?.backendSessionId, StopReason.CANCELLED)
        publishState()
    }

    /**
     * Fails from any state. It clears the queued id, target, lease, every cancel marker, the
     * timing and the clock before entering Failed, so no queued session is promoted afterwards.
     */
    suspend fun failSession(
        code: VerifyFailureCode,
        msg: String?,
    ) {
        lifecycleMutex.withLock {
            logWarning("[LIFECYCLE] Transition to Failed($code) from ${stateFlow.value}")

            pendingSessionId = null
            pendingTarget = null
            activeLease = null
            clearPendingFor(null)
            resetTiming()
            resetLocked()
            stateFlow.value = FailedState(code, msg)
            publishState()
        }
    }

    /**
     * Returns true only while sessionId is the session in Verifying, Initializing, ServiceStarting
     * or Running and no cancel is pending for it. Idle, Stopping, Stopped and Failed always give
     * false.
     */
    suspend fun shouldProceed2(sessionId: String): Boolean {
        return lifecycleMutex.withLock {
            val state = stateFlow.value
            val isCurrentSession = when (state) {
                is VerifyingSession -> state.localSessionId == sessionId
                is InitializingState -> state.session.localSessionId == sessionId
                is ServiceStarting -> state.session.localSessionId == sessionId
                is RunningState -> state.session.localSessionId == sessionId
                else -> false
            }
            val isPending = isPendingCancel(sessionId)
            val allow = isCurrentSession && !isPending
            if (!allow) {
                logDebug("[LIFECYCLE] shouldProceed($sessionId) = false, current=$state")
            }
            allow
        }
    }

    /**
     * Resets the background timing before a stop. It passes on timingState.backgroundStopped only
     * when that flag is set and the reason is BACKGROUND or UNKNOWN; any other reason passes
     * false.
     */
    internal fun setEpochPolicy(dp1: StopReason) {
        val z = timingState.backgroundStopped && (dp1 == StopReason.BACKGROUND || dp1 == StopReason.UNKNOWN)
        timingState = TimingSnapshot.copy(timingState, 0L, 0L, z, false, 1)
    }

    /**
     * Called after every change to state, timing or the cancel marker so publicSnapshot matches
     * state.
     */
    fun publishState() {
        snapshotFlow.value = LifecycleSnapshot(
            state = stateFlow.value,
            timingSnapshot = timingState,
            pendingCancel = pendingCancel,
            epoch = epoch.get()
        )
    }

    /**
     * Entry point for callers that cannot suspend. The command runs later on Dispatchers.Default,
     * and its LifecycleTransition, including any effects, is discarded; only the timing change and
     * the published snapshot remain.
     */
    fun dispatchCommand(command: ConfigCommand) {
        scope.launch {
            handleCommand(command)
        }
    }

    /**
     * Records the start of a background pause on the session clock while Running or Stopping. The
     * offset is written only when the clock is running and no pause is open (pauseOffset <= 0), so
     * a second background call keeps the first start time.
     */
    fun markBackgroundStart() {
        val timeSource = this.timeSource ?: return
        val currentState = stateFlow.value
        if (currentState !is RunningState && currentState !is Stopping) return
        val now = timeSource.realtimeProvider().toLong()
        if (timeSource.running && timeSource.pauseOffset <= 0L) {
            timeSource.pauseOffset = now
        }
    }

    /**
     * Closes the open pause while Running, adds its length minus adjustmentMs to totalPaused, and
     * zeroes pauseOffset. Example: pauseOffset 10000, now 13000 and adjustmentMs 500 add 2500; an
     * adjustment larger than the pause adds 0.
     */
    fun accountBackgroundTime(adjustmentMs: Long) {
        val timeSource = this.timeSource ?: return
        val currentState = stateFlow.value
        if (currentState !is RunningState) return

        stateLock.withLock {
            val now = timeSource.realtimeProvider().toLong()

            if (timeSource.running && timeSource.pauseOffset != 0L) {
                // Both subtractions are clamped, so an event time earlier than the mark or an
                // oversized adjustment never lowers totalPaused.
                val pausedMs = max(now - timeSource.pauseOffset, 0L)
                val adjustedPausedMs = max(pausedMs - adjustmentMs, 0L)
                timeSource.totalPaused += adjustedPausedMs
                timeSource.pauseOffset = 0L
            }
        }
    }

    /**
     * Null clears the cancel marker whatever session it names; a non-null id clears it only when
     * the marker names that id. NoLease is left as it is.
     */
    fun clearPendingFor(sessionId: String?) {
        val pending = pendingCancel
        if (pending is SessionRequested) {
            if (sessionId == null || pending.localSessionId == sessionId) {
                pendingCancel = NoLease
            }
        }
    }

    /**
     * Tears down the session clock, currentSessionId and the cached anchor under stateLock, so
     * resolveSession never sees a half-reset clock. The main-thread clock is detached inside
     * runCatching, so a failure there cannot abort the reset.
     */
    fun resetLocked() {
        stateLock.withLock {
            currentSessionId = null
            cachedStatus = null
            val timeSource = this.timeSource
            if (timeSource != null) {
                timeSource.running = false
                timeSource.startTime = 0L
                timeSource.startMonotonic = 0L
                timeSource.startWallClock = 0L
                timeSource.pauseOffset = 0L
                timeSource.totalPaused = 0L
                timeSource.monotonicTimestamp.set(Long.MIN_VALUE)
            }
            runCatching { MainThreadPoster.setSessionClock(null) }
        }
    }

    /**
     * Goes through TimingSnapshot.copy, unlike ConfigCommand.Reset, which builds a new snapshot
     * from zeros.
     */
    fun resetTiming() {
        timingState = TimingSnapshot.copy(timingState, 0L, 0L, false, false, 1)
    }


    /**
     * Takes the queued id only if it matches and clears it, so a second call for the same id
     * returns false.
     */
    internal suspend fun consumePendingSession(sessionId: String): Boolean =
        lifecycleMutex.withLock {
            if (pendingSessionId == sessionId) {
                pendingSessionId = null
                true
            } else {
                false
            }
        }

    /**
     * True only after resolveSession has started the clock for the session that is now
     * ServiceStarting or Running. It takes no lock, so the answer reflects the moment of the read.
     */
    fun hasActiveSession(): Boolean {
        val localId = currentSessionId ?: return false
        return when (val current = stateFlow.value) {
            is ServiceStarting -> current.session.localSessionId == localId
            is RunningState -> current.session.localSessionId == localId
            else -> false
        }
    }

    /**
     * Returns the recording anchor for the current ServiceStarting or Running session, starting
     * the clock at nowRealtime on first use and caching the result. A null sessionRealtime accepts
     * whichever session is current; a non-null one must match it. Later calls for the same session
     * return the cached anchor without restarting the clock, until resetLocked clears it.
     */
    fun resolveSession(
        nowRealtime: Long,
        sessionRealtime: String?,
    ): RecordingAnchor? =
        stateLock.withLock {
            val timeSource = this.timeSource ?: return@withLock null
            val current = stateFlow.value
            val targetId = when (current) {
                is ServiceStarting -> current.session.localSessionId
                is RunningState -> current.session.localSessionId
                else -> return@withLock null
            }
            if (sessionRealtime != null && targetId != sessionRealtime) {
                return@withLock null
            }
            cachedStatus?.let { cached ->
                if (cached.localSessionId == targetId) {
                    return@withLock cached
                }
            }
            val result = timeSource.start(nowRealtime, targetId)
            // A failure while handing the clock to the main-thread poster is swallowed, so the
            // anchor is still cached and returned.
            runCatching { MainThreadPoster.setSessionClock(SessionClockAdapter(timeSource)) }
            currentSessionId = targetId
            cachedStatus = result
            result
        }

    /**
     * Builds a status from the current state; a state whose name is null yields null. The backend
     * id comes from the session data where the state carries it, and failureCode is filled only
     * while Stopping, with the stop reason.
     */
    fun getStatus(): SessionStatus2? {
        val snapshot = stateFlow.value
        val status = snapshot.name ?: return null

        return SessionStatus2(
            status = status,
            backendSessionId = when (snapshot) {
                is InitializingState -> snapshot.session.backendSessionId
                is ServiceStarting -> snapshot.session.backendSessionId
                is RunningState -> snapshot.session.backendSessionId
                is Stopping -> snapshot.backendSessionId
                else -> null
            },
            state = snapshot,
            failureCode = (snapshot as? Stopping)?.stopReason
        )
    }

    /**
     * True only when the cancel marker is a SessionRequested naming exactly this id.
     */
    fun isPendingCancel(sessionReltime: String): Boolean {
        val pending = pendingCancel
        return pending is SessionRequested && pending.localSessionId == sessionReltime
    }

    private fun logDebug(message: String) {
        log(message, Verbose.LogLevel.DEBUG)
    }

    private fun logWarning(message: String) {
        log(message, Verbose.LogLevel.WARNING)
    }

    /**
     * Logs only when both the verbose and debug flags are on. Any exception from the logger is
     * printed rather than thrown, so logging cannot abort a transition running under the mutex.
     */
    private fun log(message: String, level: Verbose.LogLevel) {
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(message, level, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
