package app.session

/**
 * Timeline payload bundle: events, screen timeline, ANRs, caught exceptions and occlusions.
 */
internal data class TimelinePayloadModel(
    val events: List<Map<String, Any?>>,
    val screenTimeline: List<TimelineScreenPayload>,
    val anrs: List<Map<String, Any?>>,
    val caughtExceptions: List<Map<String, Any?>>,
    val occlusions: List<TimelineOcclusionPayload>,
)
