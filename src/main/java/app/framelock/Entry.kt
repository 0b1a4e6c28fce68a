package app.framelock

import android.graphics.RectF

/**
 * Keeps the bands with their capture and storage times and the canvas size.
 */
data class Entry(
  val bands: List<RectF>,
  val capturedAtMs: Long,
  val storedAtMs: Long,
  val ownerId: Int,
  val canvasWidth: Int,
  val canvasHeight: Int,
)
