package app.session

import kotlinx.coroutines.delay

/**
 * Runs the frame-capture cadence until the session stops the loop. Missed slots are skipped so
 * the schedule does not drift; while the cadence boost is active the interval is shortened.
 */
internal suspend fun FrameScheduler.runFrameCaptureLoop() {
    // The first frame is captured right after the first clock read, and later slots are measured
    // from that read.
    var nextFrameTime = captureStartClock()

    if (!captureInFlight.get()) return

    captureAndEncode()

    while (true) {
        val boost = cadenceBoost
        var interval = frameIntervalNs
        val now = captureStartClock()
        if (boost.enabled && now < boost.boostUntilNs) {
            // Dividing by timescale can round to zero, so the interval is kept at least 1 ns and
            // the catch-up loop below always advances.
            interval = (interval / boost.timescale).coerceAtLeast(1L)
        }
        nextFrameTime += interval

        val currentTime = captureStartClock()
        // Whole missed slots are skipped instead of captured late, so the cadence keeps its
        // original phase.
        while (nextFrameTime <= currentTime) {
            nextFrameTime += interval
        }
        // Rounds up to whole milliseconds: 1,500,000 ns left gives 2 ms, so the wake-up never
        // comes before the slot.
        val sleepTimeMs = ((nextFrameTime - currentTime) + 999_999L) / 1_000_000L
        if (sleepTimeMs > 0) delay(sleepTimeMs)

        if (!captureInFlight.get()) break

        captureAndEncode()
    }
}
