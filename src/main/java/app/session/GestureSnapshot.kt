package app.session

/**
 * One recorded gesture: its code, time in seconds, view and raw coordinates, orientation, flags,
 * activity name, an untyped trail and optional screen action JSON.
 */
internal data class GestureSnapshot(
  val gesture: Int,
  val timeSeconds: Float,
  val x: Int,
  val y: Int,
  val rawX: Int,
  val rawY: Int,
  val orientation: Int,
  val isResponsive: Boolean,
  val isPlotted: Boolean,
  val activityName: String?,
  val trail: List<Any?>,
  val screenActionJson: String?
)
