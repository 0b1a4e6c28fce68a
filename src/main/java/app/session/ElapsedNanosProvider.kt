/*
 * Supplies monotonic nanoseconds since boot, counting deep sleep, from SystemClock.
 */
package app.session

import android.os.SystemClock

internal object ElapsedNanosProvider : () -> Any {
    override fun invoke(): Any {
        return SystemClock.elapsedRealtimeNanos()
    }
}
