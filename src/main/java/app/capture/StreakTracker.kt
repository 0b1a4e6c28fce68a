package app.capture

import capture.FailureCause
import kotlin.math.min

class TraceSpanBinder {
    data class Streak(val cause: FailureCause, val failures: Int)

    private val streaks = HashMap<Int, Streak>()

    /**
     * Record a measurement failure for [viewId]. The same cause increments the count
     * (saturating at 4); a different cause restarts at 1. Returns true once the count
     * has reached 4.
     */
    @Synchronized
    fun recordFailure(viewId: Int, cause: FailureCause): Boolean {
        val prev = streaks[viewId]
        /**
         * A different cause, or no previous entry, restarts at 1.
         */
        val next = if (prev?.cause == cause) min(prev.failures + 1, 4) else 1
        streaks[viewId] = Streak(cause, next)
        /**
         * Because the count saturates, further same-cause failures keep returning true: A,A,A,A,A
         * gives false,false,false,true,true.
         */
        return next == 4
    }

    /** Clears the streak for [viewId]. */
    @Synchronized
    fun clearStreak(viewId: Int) {
        streaks.remove(viewId)
    }

    /** Drops the streaks of views that are not in [onScreen]. */
    @Synchronized
    fun retainVisible(onScreen: Set<Int>) {
        // Removing through the keys view also drops the matching map entries.
        streaks.keys.retainAll(onScreen)
    }

    companion object
}
