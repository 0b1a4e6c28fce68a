/*
 * Registers the tracker for activity lifecycle callbacks and marks it REGISTERED, dispatching
 * BACKGROUND at the current clock time when no visibility has been seen yet. If any step throws,
 * it undoes the registration and resets the tracker's pending task, activity sets, last activity
 * and timing fields. It then logs when enabled and calls runOnMainThread with the current time.
 */
package app.session

import android.app.Application
import com.uxcam.screenaction.log.Verbose

internal class ProcessVisibilityRegistration(val application: Application, val callbacks: ProcessVisibilityTracker) : () -> Unit {
    override fun invoke() {
        try {
            application.registerActivityLifecycleCallbacks(callbacks)
            callbacks.initState.set(ProcessObserverState.REGISTERED)
            if (callbacks.visibilityState.value == AppVisibility.UNKNOWN) {
                callbacks.dispatchVisibility(AppVisibility.BACKGROUND, callbacks.realtimeClock())
            }
        } catch (e: Exception) {
            // runCatching stops a failing unregister, for instance when registration never
            // happened, from skipping the reset below.
            runCatching {
                application.unregisterActivityLifecycleCallbacks(callbacks)
            }
            callbacks.pendingBackgroundTask?.let(callbacks.mainHandler::removeCallbacks)
            callbacks.pendingBackgroundTask = null
            callbacks.startedActivities.clear()
            callbacks.resumedActivities.clear()
            callbacks.lastActivityRef.set(null)
            callbacks.backgroundStartMs = null
            callbacks.lastStopTimeMs = null
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to register process visibility observer: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            callbacks.runOnMainThread(callbacks.realtimeClock())
        }
    }
}
