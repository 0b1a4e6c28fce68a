package app.overscroll

/**
 * An edge of a scroll container where an overscroll stretch can appear. positive is true when the
 * stretch at that edge pushes content along the positive axis: pulled at the top, content grows
 * downwards; pulled at the left, rightwards.
 */
enum class BandFlag(val orientation: Orientation, val positive: Boolean) {
  TOP(Orientation.VERTICAL, true),
  BOTTOM(Orientation.VERTICAL, false),
  LEFT(Orientation.HORIZONTAL, true),
  RIGHT(Orientation.HORIZONTAL, false)
}
