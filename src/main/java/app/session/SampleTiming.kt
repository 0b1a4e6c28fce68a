package app.session

/**
 * FrameScheduler's cadence boost: while [enabled], a frame of a new screen context opens a boost
 * window of [boostDurationNs], ending at [boostUntilNs], in which frames come [timescale] times as
 * often. [lastContextId] is the context of the last encodable frame (Long.MIN_VALUE before the
 * first).
 */
internal class SampleTiming(
    val enabled: Boolean,
    val boostDurationNs: Long,
    val timescale: Long,
) {
    @Volatile
    var lastContextId = Long.MIN_VALUE

    @Volatile
    var boostUntilNs = 0L
}
