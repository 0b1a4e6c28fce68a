/*
 * Stamps the observer's shared state with the current wall-clock time in milliseconds, under that
 * state's lock.
 */
package app.session

import android.app.Activity
import kotlin.concurrent.withLock

internal class ResumeTimeRecorder(private val activity: Activity) : Function1<ResumeObserver, Unit> {
    override fun invoke(observer: ResumeObserver) {
        val state = observer.state
        // Only the first resume time is recorded
        state.lock.withLock {
            // Zero counts as not yet recorded, and the lock stops two concurrent calls from both
            // seeing zero.
            if (state.resumeTimeMs == 0L) {
                state.resumeTimeMs = System.currentTimeMillis()
            }
        }
    }
}
