/*
 * Clock function returning milliseconds since boot, including deep sleep, boxed as Any.
 */
package app.session

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Any {
    override fun invoke(): Any = SystemClock.elapsedRealtime()

}
