/*
 * Chooses an activity for starting a session and hands it to awaitActivityPhase. Candidates are
 * tried in order: the caller's activity, the backend's current context, the recorded activity
 * references, then the process-visibility observer's last resumed activity. Each is taken only if
 * manager.isActivityAlive accepts it. If none is, the started-activity reference is used without
 * that check. If that is also null the method returns null, after either running an
 * ActivityStartHandler on a discovered activity or storing the handler in PendingActivityListener
 * for later.
 */
package app.session

import android.app.Activity
import com.uxcam.screenaction.log.Verbose

private class ActivityResolver(
    private val manager: SessionStarter,
    private val activity: Activity?,
    private val request: SessionContext
) {
    suspend fun run(): SessionMarker2? {
        // Set before any lookup; the fallback branch below proceeds only when its tracker's
        // initState flag reads true.
        manager.sessionRepository.initState.set(true)

        var resolvedActivity: Activity? = null

        val providedActivity = activity
        if (providedActivity != null && manager.isActivityAlive(providedActivity)) {
            resolvedActivity = providedActivity
            val tag = Verbose.LogTag.DEFAULT
            // Logging runs only when both verbose and debug flags are on, and an exception from it
            // is printed rather than aborting resolution.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Using manual activity: " + resolvedActivity.javaClass.simpleName,
                        Verbose.LogLevel.DEBUG,
                        tag,
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } else {
            val contextActivity = BackendSessionStore.currentContext() as? Activity
            if (contextActivity != null && manager.isActivityAlive(contextActivity)) {
                resolvedActivity = contextActivity
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Using current context activity: " + resolvedActivity.javaClass.simpleName,
                            Verbose.LogLevel.DEBUG,
                            tag,
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            } else {
                // Entries whose get() returns null are dropped and the first alive one wins; an
                // empty or fully cleared collection yields null.
                val stackActivity = CollectionUtils.snapshot(manager.sessionRepository.lastActivityRef).asSequence().mapNotNull {
                    it.get()
                }.firstOrNull {
                    manager.isActivityAlive(it)
                }
                if (stackActivity != null) {
                    resolvedActivity = stackActivity
                    val tag = Verbose.LogTag.DEFAULT
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Using activity from stack: " + resolvedActivity.javaClass.simpleName,
                                Verbose.LogLevel.DEBUG,
                                tag,
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                } else {
                    // The cast throws ClassCastException if appVisibilitySource is another type;
                    // an empty outer holder or a cleared inner reference gives null.
                    val resumedActivity =
                        (manager.appVisibilitySource as ProcessVisibilityObserver).lastActivityRef.get()?.get()
                    if (resumedActivity != null && manager.isActivityAlive(resumedActivity)) {
                        resolvedActivity = resumedActivity
                        val tag = Verbose.LogTag.DEFAULT
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "Using process-visibility resumed activity: " + resolvedActivity.javaClass.simpleName,
                                    Verbose.LogLevel.DEBUG,
                                    tag,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

        // Last resort: the started activity reference, without an alive check
        if (resolvedActivity == null) {
            resolvedActivity = manager.sessionRepository.startedActivities?.get()
        }

        if (resolvedActivity == null) {
            val callbacks = manager.sessionRepository.lifecycleCallbacks
            if (callbacks is SessionLifecycleCallbacks) {
                val listener = ActivityStartHandler(manager, request)
                val tracker = callbacks as SessionLifecycleCallbacksImpl
                if (tracker.sessionRepository.initState.get()) {
                    // Unlike the lookups above, this discovery applies no alive check: it takes
                    // the current context, else the first non-null recorded reference, else the
                    // started activity.
                    val discoveredActivity = run {
                        val currentContext = BackendSessionStore.currentContext() as? Activity
                        if (currentContext != null) return@run currentContext
                        val lastAlive = CollectionUtils.snapshot(tracker.sessionRepository.lastActivityRef).asSequence().mapNotNull {
                            it.get()
                        }.firstOrNull()
                        if (lastAlive != null) return@run lastAlive
                        val startedActivity = tracker.sessionRepository.startedActivities?.get()
                        if (startedActivity != null) return@run startedActivity
                        null
                    }
                    if (discoveredActivity != null) {
                        // The handler runs at once and activityObservers is set, but null is still
                        // returned, so awaitActivityPhase is not reached on this path.
                        listener.invoke(discoveredActivity)
                        tracker.sessionRepository.activityObservers = true
                        return null
                    }
                }
                // No activity yet: keep the listener until one becomes available
                PendingActivityListener.listener = listener
            }

            // Also reached when the callbacks are not SessionLifecycleCallbacks, in which case no
            // handler is run or stored.
            return null
        }
        // Only a non-null activity gets here, checked alive unless it came from the
        // started-activity fallback.
        return awaitActivityPhase(resolvedActivity, request, manager)
    }
}
