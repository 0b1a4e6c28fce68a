package app.session

/**
 * Timeline payload bundle: events, screen timeline, ANRs, caught exceptions and occlusions.
 */
data class TimelinePayloadModel(
    val events: List<Any?>,
    val screenTimeline: List<Any?>,
    val anrs: List<Any?>,
    val caughtExceptions: List<Any?>,
    val occlusions: List<Any?>,
)
