package app.session

/**
 * endSeconds may be null; startSeconds is always set.
 */
internal data class TimelineOcclusionIntervalPayload(
    val startSeconds: Float,
    val endSeconds: Float?
)
