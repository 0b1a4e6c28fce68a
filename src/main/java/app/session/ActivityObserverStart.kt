/*
 * Stamps the tracker's start time with wall-clock milliseconds when an observer first arrives,
 * under the tracker's lock, so concurrent callers set it once.
 */
package app.session

import android.app.Activity

internal class ActivityObserverStart(private val activity: Activity) : (AppStartObserver) -> Unit {
    override fun invoke(value: AppStartObserver) {
        val tracker = value.tracker
        val lock = tracker.lock
        lock.lock()
        try {
            if (tracker.startTimeMs == 0L) {
                tracker.startTimeMs = System.currentTimeMillis()
            }
        } finally {
            lock.unlock()
        }
    }
}
