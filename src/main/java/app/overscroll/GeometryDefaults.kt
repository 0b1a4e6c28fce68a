package app.overscroll

import android.os.SystemClock

/**
 * The scroll motion state that stretch latches are built with. It counts as steady from the
 * first read until [reset].
 */
internal object GeometryDefaults {
  @Volatile
  private var state: SampleStrategy? = null

  fun current(): SampleStrategy =
    state ?: SampleStrategy(steady = true, startMs = SystemClock.uptimeMillis()).also { state = it }

  fun reset() {
    state = null
  }
}
