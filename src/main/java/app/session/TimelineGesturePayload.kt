/*
 * One timeline gesture: position, time in seconds, flags, trail and optional screen-action JSON.
 */
package app.session

internal data class TimelineGesturePayload(
    val gesture: Int,
    val timeSeconds: Float,
    val x: Int,
    val y: Int,
    val orientation: Int,
    val responsive: Boolean,
    val rage: Boolean,
    val trail: List<TrailPoint>,
    val screenActionJson: String?
)
