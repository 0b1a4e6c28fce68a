/*
 * Supplies monotonic nanoseconds since boot, deep sleep included, as a function.
 */
package app.session

import android.os.SystemClock

internal object ElapsedRealtimeNanos : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
