package app.session

/**
 * FrameScheduler's cadence boost: while [enabled], a frame of a new screen context opens a boost
 * window of [boostDurationNs], ending at [boostUntilNs]. [lastContextId] is the context of the
 * last encodable frame (Long.MIN_VALUE before the first).
 */
internal class SampleTiming(
    val enabled: Boolean,
    val boostDurationNs: Long,
) {
    @Volatile
    var lastContextId = Long.MIN_VALUE

    @Volatile
    var boostUntilNs = 0L
}
