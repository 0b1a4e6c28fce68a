package app.framelock

import android.graphics.Rect

/** A rectangle paired with a timestamp in milliseconds. */
internal data class TimedBounds(
  var atMs: Long,
  val rect: Rect,
)
