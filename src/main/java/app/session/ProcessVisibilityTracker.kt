/*
 * Derives whether the app is foreground or background from Activity lifecycle callbacks, tracking
 * started and resumed activities in identity sets. Any start or resume reports FOREGROUND at once.
 * BACKGROUND is reported only when both sets are empty, debounced by up to 700 ms of uptime
 * counted from when the last resumed activity left. Each change goes to a StateFlow and to a
 * single SessionLifecycleCoordinator, and a newly set listener is replayed the last transition.
 * ensureRegistered uses a compare-and-set state machine so only one caller registers, on the main
 * thread. The unsynchronized sets and vars rely on Android delivering lifecycle callbacks on the
 * main thread.
 */
package app.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.uxcam.screenaction.log.Verbose

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Observes the host process lifecycle with one Application ActivityLifecycleCallbacks observer.
 *
 * The bridge emits only foreground/background transitions.
 */
internal class ProcessVisibilityTracker(
    applicationProvider: () -> Application?,
) : AppVisibilitySource, Application.ActivityLifecycleCallbacks {

    /**
     * Debounce tasks, listener updates and registration are all posted to this main-looper
     * handler.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    internal val realtimeClock = ElapsedRealtimeProvider

    /**
     * Debounce arithmetic uses uptimeClock, while timestamps handed to listeners come from
     * realtimeClock; the two are never mixed in one calculation.
     */
    private val uptimeClock = UptimeClock

    /**
     * At most one debounced background dispatch is pending at a time; any start or resume cancels
     * it.
     */
    internal var pendingBackgroundTask: Runnable? = null

    val applicationProvider = AtomicReference(applicationProvider)

    internal val application = AtomicReference<Application?>(null)

    /**
     * Held weakly so a finished Activity is not kept alive by the tracker.
     */
    internal val lastActivityRef = AtomicReference<WeakReference<Activity>?>(null)

    private val listenerRef = AtomicReference<SessionLifecycleCoordinator?>(null)

    /**
     * This is the last transition dispatched, replayed to a listener set later.
     */
    private val lastVisibility = AtomicReference<VisibilityTransition?>(null)

    internal val initState = AtomicReference(ProcessObserverState.IDLE)

    /**
     * Identity-based sets, so activities whose equals treats them as the same are still tracked
     * separately.
     */
    internal val startedActivities: MutableSet<Activity> = Collections.newSetFromMap(IdentityHashMap())

    internal val resumedActivities: MutableSet<Activity> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * Uptime when no Activity was left resumed. It stays null while one is resumed and is the
     * start point of the debounce.
     */
    internal var backgroundStartMs: Long? = null

    /**
     * Realtime when the started set became empty, used as the BACKGROUND timestamp so it reflects
     * the stop rather than the later debounced dispatch.
     */
    internal var lastStopTimeMs: Long? = null

    private val _visibilityState = MutableStateFlow(AppVisibility.UNKNOWN)

    override val visibilityState: StateFlow<AppVisibility> = _visibilityState.asStateFlow()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        notifyActivityObservers { onCreated(activity) }
    }

    override fun onActivityStarted(activity: Activity) {
        // Cancelling here means a switch between activities within the debounce window never
        // reports BACKGROUND.
        pendingBackgroundTask?.let { mainHandler.removeCallbacks(it) }
        pendingBackgroundTask = null

        startedActivities += activity
        lastStopTimeMs = null
        // dispatchVisibility ignores repeats, so start and resume together produce a single
        // FOREGROUND.
        dispatchVisibility(AppVisibility.FOREGROUND, realtimeClock())
        notifyActivityObservers { onStarted(activity) }
    }

    override fun onActivityResumed(activity: Activity) {
        pendingBackgroundTask?.let { mainHandler.removeCallbacks(it) }
        pendingBackgroundTask = null

        // A resumed activity is also added to the started set, so that set covers it even if its
        // start callback was not seen.
        startedActivities += activity
        resumedActivities += activity
        lastActivityRef.set(WeakReference(activity))
        backgroundStartMs = null
        lastStopTimeMs = null
        dispatchVisibility(AppVisibility.FOREGROUND, realtimeClock())
        notifyActivityObservers { onResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        val nowUptime = uptimeClock()
        // A pause for an activity that was never recorded as resumed changes nothing.
        if (resumedActivities.remove(activity)) {
            if (lastActivityRef.get()?.get() === activity) {
                // IdentityHashMap order is unspecified, so this picks some remaining resumed
                // activity, not necessarily the most recent one.
                val nextActivity = resumedActivities.lastOrNull()
                lastActivityRef.set(nextActivity?.let { WeakReference(it) })
            }
            if (resumedActivities.isEmpty()) {
                backgroundStartMs = nowUptime
                // This usually returns early because the paused activity is still in the started
                // set; it mainly records the debounce start.
                checkBackgroundTransition()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val nowReal = realtimeClock()
        val nowUptime = uptimeClock()
        onActivityRemoved(activity, nowReal, nowUptime)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    /**
     * Destroy repeats the stop handling. The second removal finds nothing, so nothing is
     * recounted.
     */
    override fun onActivityDestroyed(activity: Activity) {
        val nowReal = realtimeClock()
        val nowUptime = uptimeClock()
        onActivityRemoved(activity, nowReal, nowUptime)
    }

    private fun notifyActivityObservers(callback: ActivityObserver.() -> Unit) {
        // A throwing observer is logged and skipped, and the remaining observers still run.
        activityObservers.forEach { observer ->
            runCatching { observer.callback() }.onFailure { throwable ->
                if (Verbose.verboseEnabled) {
                    if (Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Process Activity observer failed: ${throwable.message}",
                                Verbose.LogLevel.ERROR,
                                Verbose.LogTag.DEFAULT,
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    fun ensureRegistered() {
        // Only the caller that moves IDLE -> IN_FLIGHT registers; a call while in flight requests a retry.
        var state: ProcessObserverState
        var nextState: ProcessObserverState
        // Example: two threads both read IDLE, and only one compare-and-set succeeds. The loser
        // rereads IN_FLIGHT and moves it to IN_FLIGHT_RETRY, so later callers return at the check
        // above.
        do {
            state = initState.get()
            if (state == ProcessObserverState.REGISTERED || state == ProcessObserverState.IN_FLIGHT_RETRY) return
            nextState = if (state == ProcessObserverState.IDLE) {
                ProcessObserverState.IN_FLIGHT
            } else {
                ProcessObserverState.IN_FLIGHT_RETRY
            }
        } while (!initState.compareAndSet(state, nextState))
        // Only the caller that won the IDLE transition goes on to resolve and register.
        if (state != ProcessObserverState.IDLE) return

        val appResult = try {
            // The cached Application is used first. Only then is the provider invoked, and any
            // exception it throws becomes null.
            application.get() ?: applicationProvider.get().invoke()
        } catch (throwable: Exception) {
            if (Verbose.verboseEnabled) {
                if (Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to resolve Application for process visibility: ${throwable.message}",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.DEFAULT,
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            null
        }
        if (appResult == null) {
            if (Verbose.verboseEnabled) {
                if (Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Application unavailable; process visibility remains fail-closed",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.DEFAULT,
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // With no Application, registration is skipped and BackgroundRetryTask runs with the
            // current realtime instead.
            runOnMainThread(realtimeClock())
            return
        }

        runOnMainOrPost { registerOnMain(appResult) }
    }

    internal val activityObservers = CopyOnWriteArraySet<ActivityObserver>()

    override fun setListener(newListener: SessionLifecycleCoordinator) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setListenerOnMain(newListener)
        } else {
            // post returns false when the main looper is exiting; the listener is then set on the
            // calling thread.
            if (!mainHandler.post { setListenerOnMain(newListener) }) {
                setListenerOnMain(newListener)
            }
        }
    }

    private fun runOnMainOrPost(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            // If posting fails, the block is not run here; BackgroundRetryTask runs instead.
            if (!mainHandler.post { block() }) {
                runOnMainThread(realtimeClock())
            }
        }
    }

    private fun setListenerOnMain(newListener: SessionLifecycleCoordinator) {
        val oldListener = listenerRef.getAndSet(newListener)
        // Setting the same listener again does not re-notify it.
        if (oldListener !== newListener) {
            lastVisibility.get()?.let { notifyListener(newListener, it) }
        }
    }

    private fun registerOnMain(application: Application) {
        this.application.set(application)
        ProcessVisibilityRegistration(application, this)()
    }

    private fun onActivityRemoved(activity: Activity, nowReal: Long, nowUptime: Long) {
        val wasResumed = resumedActivities.remove(activity)
        if (wasResumed) {
            if (lastActivityRef.get()?.get() === activity) {
                val nextActivity = resumedActivities.lastOrNull()
                lastActivityRef.set(nextActivity?.let { WeakReference(it) })
            }
            // App-minimization is process-foreground -> no resumed Activities, including during
            // the pause/stop handoff before another Activity's resumed callback fires.
            if (resumedActivities.isEmpty() && backgroundStartMs == null) {
                // A debounce start already recorded by onActivityPaused is kept, so the window
                // counts from the earlier time.
                backgroundStartMs = nowUptime
            }
        }
        // The stop time is recorded only when the last started activity leaves.
        if (startedActivities.remove(activity) && startedActivities.isEmpty()) {
            lastStopTimeMs = nowReal
        }
        checkBackgroundTransition()
    }

    private fun checkBackgroundTransition() {
        if (startedActivities.isNotEmpty() || resumedActivities.isNotEmpty()) {
            return
        }
        // Only a FOREGROUND state can move to BACKGROUND, so an UNKNOWN state at startup is never
        // reported as background here.
        if (_visibilityState.value != AppVisibility.FOREGROUND) return
        pendingBackgroundTask?.let { mainHandler.removeCallbacks(it) }
        pendingBackgroundTask = null

        val nowUptime = uptimeClock()
        // Example: the last pause was at uptime 1000 and this check runs at 1300, giving 1000 +
        // 700 - 1300 = 400 ms to wait. A check at 1800 gives -100, clamped to 0, which dispatches
        // at once. A null start also means no wait.
        val elapsed = backgroundStartMs?.let { it + backgroundDebounceMs - nowUptime } ?: 0L
        val delay = elapsed.coerceAtLeast(0L)

        if (delay == 0L) {
            dispatchVisibility(AppVisibility.BACKGROUND, lastStopTimeMs ?: realtimeClock())
        } else {
            val task = Runnable {
                pendingBackgroundTask = null
                // The sets are checked again at run time, so a task that fires after an activity
                // came back does nothing.
                if (startedActivities.isEmpty() && resumedActivities.isEmpty()) {
                    dispatchVisibility(AppVisibility.BACKGROUND, lastStopTimeMs ?: realtimeClock())
                }
            }
            pendingBackgroundTask = task
            // If the delayed post is refused, background is dispatched immediately rather than
            // lost.
            if (!mainHandler.postDelayed(task, delay)) {
                pendingBackgroundTask = null
                dispatchVisibility(AppVisibility.BACKGROUND, lastStopTimeMs ?: realtimeClock())
            }
        }
    }

    internal fun dispatchVisibility(visibility: AppVisibility, timestampMs: Long) {
        // Repeated values are dropped, so listeners only ever see changes.
        if (_visibilityState.value == visibility) return
        val transition = VisibilityTransition(visibility, timestampMs)
        // Stored before notifying, so a listener set later can still replay this transition.
        lastVisibility.set(transition)
        _visibilityState.value = visibility
        if (Verbose.verboseEnabled) {
            if (Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Process visibility changed to $visibility",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.DEFAULT,
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Without a listener, the transition is only kept for replay.
        val listener = listenerRef.get() ?: return
        notifyListener(listener, transition)
    }

    private fun notifyListener(listener: SessionLifecycleCoordinator, transition: VisibilityTransition) {
        // Listener failures are logged and swallowed, so the tracker's state is updated
        // regardless.
        runCatching { listener.updateVisibility(transition.visibility, transition.occurredAtMs) }
            .onFailure { throwable ->
                if (Verbose.verboseEnabled) {
                    if (Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Process visibility listener failed: ${throwable.message}",
                                Verbose.LogLevel.ERROR,
                                Verbose.LogTag.DEFAULT,
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
    }

    internal fun runOnMainThread(timestampMs: Long) {
        // Runs BackgroundRetryTask on the main thread if possible, and inline when posting fails.
        val task = BackgroundRetryTask(this, timestampMs)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.invoke()
        } else if (!mainHandler.post { task.invoke() }) {
            task.invoke()
        }
    }

    companion object {
        /**
         * This is the debounce window in uptime milliseconds before BACKGROUND is reported.
         */
        private const val backgroundDebounceMs = 700L

        @Volatile
        internal var instance: ProcessVisibilityTracker? = null

        internal val LOCK = Any()
    }
}
