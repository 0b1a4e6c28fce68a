package app.framelock

import android.os.SystemClock

/**
 * Implements () -> Long so it can be passed wherever a clock function is expected.
 */
internal object UptimeClock : () -> Long {
  // Monotonic milliseconds since boot, not counting deep sleep.
  override fun invoke(): Long = SystemClock.uptimeMillis()
}
