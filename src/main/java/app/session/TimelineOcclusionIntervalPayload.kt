/*
 * Start and optional end, in seconds, of an occlusion interval on the timeline.
 */
package app.session

data class TimelineOcclusionIntervalPayload(
    val startSeconds: Float,
    val endSeconds: Float?
)
