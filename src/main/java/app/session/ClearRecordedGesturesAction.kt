/*
 * Empties the tracker's result cache while holding its resultLock, as a no-argument callable.
 */
package app.session

import kotlin.concurrent.withLock

internal class ClearRecordedGesturesAction(
    private val tracker: GestureTracker
) : () -> Unit {
    override fun invoke() {
        tracker.resultLock.withLock {
            tracker.resultCache.clear()
        }
    }
}
