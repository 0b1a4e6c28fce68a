package app.session

import android.os.SystemClock

/**
 * Provides elapsed real time in milliseconds since system boot.
 * This includes time during deep sleep and is monotonic (never goes backwards).
 */
object ElapsedRealtimeProvider : () -> Long {
    /**
     * Milliseconds since boot, including deep sleep. Suited to durations, not wall-clock times.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
