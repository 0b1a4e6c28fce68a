/*
 * Coordinates session starts and stops with app visibility. Visibility changes go into an
 * unbounded channel, which processTransitions drains; init launches it on construction.
 * onBackground and onForeground send lifecycle commands to lifecycleManager and act on the
 * returned effects: they toggle short-break allowance, log SDK events and wait on the stop
 * barrier. Start requests pass through tryStartSession and setPendingStart into one pending slot.
 * startPendingSession dispatches only when the app is in the foreground, no start is in flight and
 * the lifecycle is idle, stopped or failed. dispatchStart tags each start with a rising transition
 * id, and onStartExecutionFinished ignores results whose id no longer matches.
 */
package app.session

import android.app.Activity
import app.screenshot.ScreenshotModule
import com.uxcam.screenaction.log.Verbose
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class SessionLifecycleCoordinator(
    private val sessionRepository: SessionPropertyStore,
    private val lifecycleManager: LifecycleManager,
    private val stopGatewayProvider: () -> StopGateway,
    val startExecutor: suspend (PendingStartRequest, Boolean) -> StartResultStatus,
    private val backgroundScope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    private val screenshotModuleProvider: () -> ScreenshotModule = { ScreenshotModule.getInstance() },
    private val rescheduleUploads: () -> Unit = { UploadRescheduler.reschedulePendingUploads() },
    private val encodeBlackFrameBoundary: (Long) -> Unit = { durationMs -> BlackFrameEncoder.encodeBoundary(durationMs) },
    private val wallClockMs: () -> Long = { System.currentTimeMillis() }
) {
    // Upper bound in milliseconds (30 s) that awaitStopBarrier waits for stop completion before it
    // reports the barrier as not reached and hands the wait to a background coroutine.
    private val stopBarrierTimeoutMs: Long = 30000
    // Unlimited capacity means trySend in submitTransition never fails for lack of room; it fails
    // only once the channel is closed.
    val transitionChannel = Channel<SessionTransition>(Channel.UNLIMITED)
    // Guards only pendingStartRef and the channel send; the other mutable fields are read and
    // written without it.
    val stateLock = ReentrantLock()
    // Starts are dispatched only while this is FOREGROUND, so until a visibility arrives every
    // start is deferred.
    var visibility = AppVisibility.UNKNOWN
    // Cleared by takeStartRequest only when the same holder is passed back, and always cleared by
    // submitTransition.
    var pendingStartRef: RequestHolder? = null
    // Single-slot queue for a start that could not run yet; setPendingStart decides which request
    // keeps the slot, and startPendingSession consumes it.
    @JvmField var pendingStart: PendingStartRequest? = null
    // Marks that an automatic restart should run once the lifecycle allows it; startPendingSession
    // and dispatchStart clear it when they act on it.
    var restartNeeded = false
    // Id of a stopping session whose stop outlived the barrier timeout; it is matched against late
    // completions in onStopExecutionFinished.
    var stopRequestId: String? = null
    // Incremented once per dispatchStart, so each dispatched start gets a distinct id.
    var transitionCounter = 0L
    // Non-null while a dispatched start has not yet reported back; while it is set,
    // startPendingSession will not dispatch another start.
    var pendingTransitionId: Long? = null

    init {
        // The transition queue begins draining as soon as the coordinator exists, on
        // backgroundScope rather than the caller's thread.
        backgroundScope.launch {
            processTransitions()
        }
    }

    // Returns the holder's request under the lock, and clears pendingStartRef only when it still
    // points at this exact holder (reference identity), so a newer holder set in between is not
    // wiped.
    fun takeStartRequest(request: RequestHolder): PendingStartRequest {
        val lock = this.stateLock
        lock.lock()
        try {
            if (this.pendingStartRef === request) {
                this.pendingStartRef = null
            }
            return request.request
        } finally {
            lock.unlock()
        }
    }

    suspend fun onBackground(occurredAtMs: Long) {
        val tag = Verbose.LogTag.SESSION
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[LIFECYCLE_BACKGROUND] Event=onBackground WillStopSession=true Source=ProcessVisibility",
                    Verbose.LogLevel.INFO,
                    tag
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        // The lifecycle manager decides which effects a background event produces; this method
        // only carries them out.
        val transition = this.lifecycleManager.handleCommand(
            BackgroundEvent(occurredAtMs)
        )
        // Effects are applied in list order, and a StopSession suspends here until the barrier
        // resolves; its result is not used on the background path.
        for (op1 in transition.effects) {
            if (op1 is PauseAllowanceEvent) {
                val scr = this.screenshotModuleProvider().getShortBreakController()
                scr.setShortBreakAllowed(op1.allowed)
                // The background start is recorded, and the event logged, only when a short break
                // is allowed.
                if (op1.allowed) {
                    this.lifecycleManager.markBackgroundStart()
                    val k1 = SdkEventLogger()
                    // The logged event name is formed by replacing the "#event#" placeholder in
                    // the logger's template.
                    k1.eventTemplate = k1.eventTemplate.replace(
                        "#event#",
                        "allowShortBreak.background"
                    )
                    k1.putInt(
                        "pauseDelay",
                        this.lifecycleManager.publicSnapshot.value.timingSnapshot.configuredDelayMs.toInt()
                    ).putString(
                        "timestamp",
                        this.wallClockMs()
                            .toString()
                    ).send(1)
                }
            } else if (op1 is StopSession) {
                this.awaitStopBarrier(op1)
            }
        }
    }

    suspend fun onForeground(occurredAtMs: Long) {
        val tag = Verbose.LogTag.SESSION
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[LIFECYCLE_FOREGROUND] Event=onForeground LifecycleState=" + this.lifecycleManager.stateFlow.value + " Source=ProcessVisibility",
                    Verbose.LogLevel.INFO,
                    tag
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        val transition = this.lifecycleManager.handleCommand(
            AppMovedToForeground(occurredAtMs)
        )
        // A DefaultState effect flags restartNeeded before the other effects run, so that
        // startPendingSession below can issue an automatic restart.
        val op1 = transition.effects.any { it is DefaultState }
        if (op1) {
            this.restartNeeded = true
        }
        // Starts as cleared, so a transition without StopSession goes straight to
        // startPendingSession; if several StopSession effects appear, only the last result counts.
        var barrier: Any = BarrierCleared
        var sawResume = false
        for (op2 in transition.effects) {
            if (op2 is PauseAllowanceEvent) {
                val scr = this.screenshotModuleProvider().getShortBreakController()
                scr.setShortBreakAllowed(op2.allowed)
                // Revoking allowance also forces any active short break off.
                if (!op2.allowed) {
                    scr.setShortBreakActive(false)
                }
            } else if (op2 is BackgroundResumeEvent) {
                val k1 = SdkEventLogger()
                k1.eventTemplate = k1.eventTemplate.replace(
                    "#event#",
                    "allowShortBreak.foreground"
                )
                k1.putInt("pauseDelay", op2.pauseDelayMs.toInt()).putString(
                    "backgroundDuration",
                    op2.backgroundDurationMs.toString()
                ).putString(
                    "action",
                    "continue_session"
                ).send(1)
                // The background gap is accounted to the session, and a black-frame boundary is
                // encoded only for a positive gap, e.g. 4500 ms encodes a 4500 ms boundary while 0
                // encodes none.
                this.lifecycleManager.accountBackgroundTime(op2.backgroundDurationMs)
                if (op2.backgroundDurationMs > 0L) {
                    this.encodeBlackFrameBoundary(op2.backgroundDurationMs)
                }
                sawResume = true
            } else if (op2 is StopSession) {
                barrier = this.awaitStopBarrier(op2)
            }
        }
        // Only a cleared barrier lets a start run; the cast relies on awaitStopBarrier returning
        // either BarrierCleared or NotReachedResult.
        if (barrier is BarrierCleared) {
            this.startPendingSession()
        } else {
            val deferTag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Foreground restart deferred; stop barrier state=" + (barrier as NotReachedResult).state,
                        Verbose.LogLevel.WARNING,
                        deferTag
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            // When no resume effect accounted the background time and the session is still
            // running, zero time is accounted instead.
            if (!sawResume && this.lifecycleManager.stateFlow.value is RunningState) {
                this.lifecycleManager.accountBackgroundTime(0L)
            }
        }
        // Uploads are rescheduled whatever the barrier outcome, and a failure here is logged and
        // swallowed so foreground handling does not throw.
        try {
            this.rescheduleUploads()
        } catch (e: java.lang.Exception) {
            val uploadTag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to re-schedule pending uploads on foreground: " + e.message,
                        Verbose.LogLevel.WARNING,
                        uploadTag
                    )
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    // Applies a start's outcome only when its transitionId matches the in-flight one; stale
    // completions are ignored. If the start was not consumed, a restart flag is set for auto or
    // after-stop starts, a non-auto request is queued again, and RETRY_WHEN_READY retries at once.
    // If it was consumed, a restart-after-stop clears the stop and restart markers before the next
    // pending start is tried.
    fun onStartExecutionFinished(qa: StartExecutionFinished) {
        val q = this.pendingTransitionId
        val a = qa.transitionId
        if (q != null && q == a) {
            this.pendingTransitionId = null
            if (qa.status != StartResultStatus.CONSUMED) {
                val c = qa.isAutoRestart
                if (c || qa.restartAfterStop) {
                    this.restartNeeded = true
                }
                // Automatic restarts are not queued again; restartNeeded alone brings them back.
                if (!c) {
                    this.setPendingStart(qa.request)
                }
                if (qa.status == StartResultStatus.RETRY_WHEN_READY) {
                    this.startPendingSession()
                }
            } else {
                if (qa.restartAfterStop) {
                    this.stopRequestId = null
                    this.restartNeeded = false
                }
                this.startPendingSession()
            }
        }
    }

    // Acts only for the stop id recorded by awaitStopBarrier. If the lifecycle has not reached
    // Stopped or Idle, it only logs and restartNeeded is left as it was. Otherwise
    // suppressAutoRestart decides whether a restart is flagged, and the restart starts at once
    // only in the foreground.
    fun onStopExecutionFinished(s: String) {
        if (this.stopRequestId == s) {
            this.stopRequestId = null
            val value = this.lifecycleManager.stateFlow.value
            if (value !is Stopped && value !is Idle) {
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Late stop completion for " + s + " did not reach a safe terminal state: " + value,
                            Verbose.LogLevel.WARNING,
                            tag
                        )
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (this.sessionRepository.suppressAutoRestart) {
                this.restartNeeded = false
            } else {
                this.restartNeeded = true
                if (this.visibility === AppVisibility.FOREGROUND) {
                    this.startPendingSession()
                }
            }
        }
    }

    // The guards run in order: foreground with nothing in flight, then a lifecycle in Idle,
    // Stopped or FailedState. After that an explicit pending start takes precedence over an
    // automatic restart.
    fun startPendingSession() {
        if (this.visibility !== AppVisibility.FOREGROUND || this.pendingTransitionId != null) {
            return
        }
        val value = this.lifecycleManager.stateFlow.value
        if (value !is Idle && value !is Stopped && value !is FailedState) {
            return
        }
        val n = this.pendingStart
        if (n != null) {
            this.pendingStart = null
            this.dispatchStart(n, false)
            return
        }
        // The automatic restart uses the NoopSink trigger and is dispatched with the auto flag
        // set; restartNeeded is cleared first so it fires once.
        if (this.restartNeeded && !this.sessionRepository.suppressAutoRestart) {
            this.restartNeeded = false
            var a: Trigger = NoopSink
            val s4 = a as? ManualTagRequest
            if (s4 != null) {
                a = s4.withActivity(null)
            }
            var reference: WeakReference<Activity>? = null
            if (s4 != null) {
                val c1: Activity? = s4.activity
                if (c1 != null) {
                    reference = WeakReference(c1)
                }
            }
            this.dispatchStart(PendingStartRequest(a, false, reference), true)
        }
    }

    // The order of checks matters. An in-flight start rejects any trigger other than IdleState,
    // even while stopping. A Stopping state or a non-foreground app defers the request. A busy
    // lifecycle defers IdleState triggers and rejects the rest. Example: a start arriving in the
    // background with nothing in flight is DEFER and waits in pendingStart.
    fun tryStartSession(va: PendingStartRequest) {
        val value = this.lifecycleManager.stateFlow.value
        val wa = if (this.pendingTransitionId != null && va.storedTrigger !is IdleState) {
            StartDecision.REJECT
        } else if (value is Stopping) {
            StartDecision.DEFER
        } else if (this.visibility !== AppVisibility.FOREGROUND) {
            StartDecision.DEFER
        } else if ((value !is Idle && value !is Stopped && value !is FailedState) || this.pendingTransitionId != null) {
            if (va.storedTrigger is IdleState) {
                StartDecision.DEFER
            } else {
                StartDecision.REJECT
            }
        } else {
            StartDecision.EXECUTE
        }
        when (wa) {
            StartDecision.EXECUTE -> {
                // EXECUTE still goes through the pending slot, so the priority rules in
                // setPendingStart also apply to immediate starts.
                this.setPendingStart(va)
                this.startPendingSession()
            }

            StartDecision.DEFER -> {
                this.setPendingStart(va)
            }

            StartDecision.REJECT -> {
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Ignoring stale session start " + va.storedTrigger + "; visibility=" + this.visibility + " state=" + this.lifecycleManager.stateFlow.value,
                            Verbose.LogLevel.WARNING,
                            tag
                        )
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    // Visibility is not changed here; the change is queued as a VisibilityChangedEvent, and a
    // failed enqueue is only logged.
    fun updateVisibility(visibility: AppVisibility, l: Long) {
        val result = this.submitTransition(
            VisibilityChangedEvent(
                visibility,
                l
            )
        )
        if (result.isFailure) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to enqueue process visibility transition: " + visibility,
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // An existing request whose trigger is ManualTagRequest or IdleState is kept when the new
    // trigger is neither; in every other case the new request replaces it. Example: existing
    // ManualTagRequest and new NoopSink keeps the existing one, while existing NoopSink and new
    // ManualTagRequest replaces it.
    fun setPendingStart(n: PendingStartRequest) {
        val n1 = this.pendingStart
        if (n1 != null) {
            val a = n1.storedTrigger
            val a1 = n.storedTrigger
            val va = if ((a is ManualTagRequest || a is IdleState) && !(a1 is ManualTagRequest) && !(a1 is IdleState)) n1 else n
            val tag = Verbose.LogTag.SESSION
            if (va === n1) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Keeping explicit pending start " + n1.storedTrigger + "; ignoring lower-priority " + n.storedTrigger,
                            Verbose.LogLevel.INFO,
                            tag
                        )
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                return
            }
        }
        this.pendingStart = n
    }

    // Issues a non-manual stop that carries the effect's skipUpload. While the lifecycle is
    // Stopping, it waits for completion up to stopBarrierTimeoutMs. It returns BarrierCleared only
    // when the state ends as Stopped or Idle. Otherwise it returns NotReachedResult with the
    // current state, including when an exception is thrown.
    suspend fun awaitStopBarrier(mp1: StopSession): Any {
        try {
            val stop = this.stopGatewayProvider()
            val c = stop.stopSession(isManual = false, reason = "", skipUpload = mp1.skipUpload)
            if (this.lifecycleManager.stateFlow.value is Stopping) {
                val completed = withTimeoutOrNull(this.stopBarrierTimeoutMs) {
                    stop.awaitStopCompletion()
                    true
                }
                // A null result means the timeout expired before awaitStopCompletion returned.
                if (completed == null) {
                    val cu1 = this.lifecycleManager.stateFlow.value as? Stopping
                    val a1 = cu1?.stoppingSessionId
                    // Records each stopping id once, so repeated timeouts for the same session do
                    // not launch more than one watcher coroutine.
                    if (a1 != null && this.stopRequestId != a1) {
                        this.stopRequestId = a1
                        // Report the late stop once it eventually completes.
                        this.backgroundScope.launch {
                            stop.awaitStopCompletion()
                            this@SessionLifecycleCoordinator.submitTransition(StopBarrierSettled(a1))
                        }
                    }
                    val tag = Verbose.LogTag.DEFAULT
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Timed out after " + this.stopBarrierTimeoutMs + "ms waiting for stop barrier; lifecycle remains " + this.lifecycleManager.stateFlow.value,
                                Verbose.LogLevel.ERROR,
                                tag
                            )
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    return NotReachedResult(this.lifecycleManager.stateFlow.value)
                }
            }
            val value = this.lifecycleManager.stateFlow.value
            if (value is Stopped || value is Idle) {
                // A stop that reported errors but still reached a terminal state counts as
                // cleared; the errors are only logged.
                if (!c) {
                    val tag = Verbose.LogTag.DEFAULT
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Session stop reported errors after reaching a safe terminal state",
                                Verbose.LogLevel.WARNING,
                                tag
                            )
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                return BarrierCleared
            }
            return NotReachedResult(value)
        } catch (e: java.lang.Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Error reaching foreground stop barrier: " + e.message,
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            return NotReachedResult(this.lifecycleManager.stateFlow.value)
        }
    }

    // Clears pendingStartRef and enqueues the transition under one lock acquisition, so
    // takeStartRequest cannot interleave between the two.
    fun submitTransition(ua: SessionTransition): ChannelResult<Unit> {
        val lock = this.stateLock
        lock.lock()
        try {
            this.pendingStartRef = null
            return this.transitionChannel.trySend(ua)
        } finally {
            lock.unlock()
        }
    }

    // Gives the start a new transition id and works out the restart flag. The flag is true if the
    // caller asked for it, if restartNeeded is set, or if the lifecycle is Stopped or Idle while a
    // late stop id is pending. Example: state Stopped, stopRequestId "s1" and z false give a flag
    // of true, which also clears restartNeeded.
    fun dispatchStart(va: PendingStartRequest, z: Boolean) {
        val l = this.transitionCounter + 1
        this.transitionCounter = l
        val value = this.lifecycleManager.stateFlow.value
        val i = if (value !is Stopped && value !is Idle) 0 else 1
        val z1 = z || this.restartNeeded || i != 0 && this.stopRequestId != null
        if (z1) {
            this.restartNeeded = false
        }
        // Set before the coroutine launches, so a startPendingSession call that comes in meanwhile
        // sees the start as in flight and does not dispatch a second one.
        this.pendingTransitionId = l
        this.backgroundScope.launch {
            SessionStartCoroutine2(this@SessionLifecycleCoordinator, va, l, z, z1).run()
        }
    }
}
