package app.framelock

/**
 * Geometry of the frame markers, shared by [FrameOverlayDrawable], which paints them, and
 * [BandDetector], which finds them in a captured frame. Markers 0-3 sit [inset] from the side,
 * markers 4-7 [secondaryInset]; both are [inset] from the top or bottom edge. [alpha] is the
 * marker paint's alpha; a pixel counts as marker when its magenta excess over the reference
 * column is above [threshold] (about [alpha] for a marker over any grey).
 */
internal class BandConfig(
  val inset: Int = 8,
  val secondaryInset: Int = 24,
  val markerWidth: Int = 6,
  val markerHeight: Int = 6,
  val alpha: Int = 32,
  val threshold: Int = 16,
)
