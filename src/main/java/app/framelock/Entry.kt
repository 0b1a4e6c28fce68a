/*
 * Immutable record pairing a band list with capture and store times, a limit and canvas size.
 */
package app.framelock

import capture.BandInfo

data class Entry(
  val bands: List<BandInfo>,
  val capturedAtMs: Long,
  val storedAtMs: Long,
  val limit: Int,
  val canvasWidth: Int,
  val canvasHeight: Int,
)
