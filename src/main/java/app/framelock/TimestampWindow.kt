package app.framelock

import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock

/**
 * The frame-lock ring. [count] is the current ring index (1..[capacity], 0 before the first
 * advance) that [FrameOverlayDrawable] paints as markers; [slots] holds, per index, the band set
 * published for the frames drawn under it; [samples] keeps the times of the last advances.
 * All fields are read and changed under [lock].
 */
internal class TimestampWindow(
  /** The eight markers encode indexes up to 255. */
  val capacity: Int = 255,
  /** Least time between two advances on changed content. */
  val startMs: Long = 100L,
  val clock: () -> Long = UptimeClock,
) {
  val lock = ReentrantLock()
  var count = 0
  /** Set by an armed advance, so the next unarmed draw advances once more. */
  var wrapped = false
  val samples = ArrayDeque<Long>(capacity)
  val slots = arrayOfNulls<Entry>(capacity)
}
