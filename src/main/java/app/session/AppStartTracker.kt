/*
 * Records launch timing once: the first tracked activity fixes a start timestamp, and times
 * elapsed from it are written into one shared AppLaunchMetrics under a single lock. A focus
 * listener, a runnable posted to the decor view and the synchronous end of trackActivity all
 * measure from that same start. snapshot returns a copy made while holding the lock, so callers do
 * not read the live object.
 */
package app.session

import android.app.Activity
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class AppStartTracker {
    @JvmField val lock = ReentrantLock()
    @JvmField var startInfo = AppLaunchMetrics(0L, 0L, 0L, "")
    var startTimeMs = 0L
    var pendingRecord = true
    var isColdStart = false

    fun snapshot(): AppLaunchMetrics = lock.withLock {
        startInfo.copy()
    }

    fun trackActivity(activity: Activity) {
        val captureStart = lock.withLock {
            // After the synchronous part below has run, pendingRecord is false and later calls
            // return here, so only the first activity is measured.
            if (!pendingRecord) return
            if (startTimeMs == 0L) {
                startTimeMs = System.currentTimeMillis()
            }
            startTimeMs
        }

        val focusListener = WindowFocusListener(captureStart, this, activity)

        activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)

        if (activity.window.decorView.hasFocus()) {
            focusListener.onWindowFocusChanged(true)
        }

        // The posted runnable runs on a later pass of the view's message queue, so
        // timeToInitialDisplay is measured after this method returns.
        activity.window.decorView.post {
            val elapsed = System.currentTimeMillis() - captureStart
            lock.withLock {
                startInfo.timeToInitialDisplay = elapsed.coerceAtLeast(0L)
            }
        }

        val elapsed = System.currentTimeMillis() - captureStart
        lock.withLock {
            startInfo.timeToStart = elapsed.coerceAtLeast(0L)
            startInfo.startType = if (isColdStart) "cold" else "warm"
            pendingRecord = false
        }
    }

    companion object {
        @Volatile
        @JvmField
        var instance: AppStartTracker? = null
        @JvmField val INSTANCE_LOCK = ReentrantLock()
    }
}
