/*
 * One screen visit: activity name, optional context id, tag, appear and view times in seconds, and
 * the gestures made on that screen.
 */
package app.session

internal data class TimelineScreenPayload(
    val activityName: String,
    val contextId: Long?,
    val tagger: String,
    val appearedTimeSeconds: Float,
    val viewedTimeSeconds: Float,
    val gestures: List<TimelineGesturePayload>,
)
