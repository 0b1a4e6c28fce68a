/*
 * Measures session time with pause time subtracted, and hands out strictly increasing microsecond
 * timestamps. start records realtime, monotonic and wall-clock anchors and resets pause totals and
 * the timestamp counter. While running is false, every elapsed method returns zero.
 */
package app.session

import java.util.concurrent.atomic.AtomicLong

class SessionClock(
    val realtimeProvider: () -> Long = ElapsedRealtimeProvider,
    private val monotonicProvider: () -> Long = ElapsedRealtimeNanos,
    private val wallClockProvider: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile var running: Boolean = false
    @Volatile var startTime: Long = 0L
    @Volatile var startMonotonic: Long = 0L
    @Volatile var startWallClock: Long = 0L
    // A positive value is read as the realtime millisecond start of an ongoing pause, and the time
    // up to now counts as paused.
    @Volatile var pauseOffset: Long = 0L
    // Milliseconds of finished pauses; each elapsed method subtracts this plus any ongoing pause.
    @Volatile var totalPaused: Long = 0L
    // Long.MIN_VALUE means no timestamp has been issued yet, so the first nextTimestamp call
    // returns the raw elapsed value.
    val monotonicTimestamp = AtomicLong(Long.MIN_VALUE)

    fun start(nowRealtime: Long, localSessionId: String): RecordingAnchor {
        running = true
        startTime = nowRealtime
        startMonotonic = monotonicProvider()
        startWallClock = wallClockProvider()
        pauseOffset = 0L
        totalPaused = 0L
        monotonicTimestamp.set(Long.MIN_VALUE)
        return RecordingAnchor(
            monotonicNs = startMonotonic,
            realtimeMs = startTime,
            localSessionId = localSessionId,
            wallClockMs = startWallClock,
        )
    }

    // The relative time is the pause-adjusted milliseconds between the start anchor and this
    // stop's monotonic reading.
    fun snapshot(localSessionId: String): StopAnchor? {
        if (!running) return null
        val stopAnchorElapsedRealtime = monotonicProvider()
        val stopAnchorElapsedMs = adjustedElapsedMs(stopAnchorElapsedRealtime)
        val stopAnchorWallClockMs = wallClockProvider()
        return StopAnchor(
            monotonicNs = stopAnchorElapsedRealtime,
            relativeMs = stopAnchorElapsedMs,
            localSessionId = localSessionId,
            startWallClockMs = startWallClock,
            stopWallClockMs = stopAnchorWallClockMs,
        )
    }

    fun elapsedMicros(): Long {
        val currentStartMonotonic = startMonotonic
        // A zero startMonotonic counts as not started, so this falls back to millisecond
        // precision, which gives zero while not running.
        if (!running || currentStartMonotonic == 0L) return elapsedMillis() * 1000L
        val nanoElapsed = monotonicProvider() - currentStartMonotonic
        val basicElapsedMicros = nanoElapsed / 1000L
        val nowRealtime = realtimeProvider()
        val currentPause = if (pauseOffset > 0L) (nowRealtime - pauseOffset).coerceAtLeast(0L) else 0L
        val totalPausedMicros = (totalPaused + currentPause) * 1000L
        // Example: 5,000,000,000 ns since start is 5,000,000 µs; with 1,200 ms paused the result
        // is 3,800,000 µs, floored at zero.
        return (basicElapsedMicros - totalPausedMicros).coerceAtLeast(0L)
    }

    fun nextTimestamp(): Long {
        val rawTimestamp = elapsedMicros()
        var candidate = monotonicTimestamp.get()
        while (true) {
            // Example: a raw value of 1,000 when 1,000 was last issued yields 1,001. A failed
            // compareAndSet retries with the fresh value, so concurrent callers never get equal
            // timestamps.
            val next = maxOf(rawTimestamp, candidate + 1L)
            if (monotonicTimestamp.compareAndSet(candidate, next)) {
                return next.coerceAtLeast(0L)
            }
            candidate = monotonicTimestamp.get()
        }
    }

    // downTime is subtracted from startMonotonic and divided by 1,000,000, so it must be a
    // nanosecond reading from the same clock.
    fun adjustedElapsedMs(downTime: Long): Long {
        val currentStartMonotonic = startMonotonic
        return if (running && currentStartMonotonic != 0L) {
            val nanoElapsed = (downTime - currentStartMonotonic) / 1_000_000
            val nowRealtime = realtimeProvider()
            val currentPause = if (pauseOffset > 0L) (nowRealtime - pauseOffset).coerceAtLeast(0L) else 0L
            val totalPausedMs = totalPaused + currentPause
            (nanoElapsed - totalPausedMs).coerceAtLeast(0L)
        } else {
            elapsedMillis()
        }
    }

    // This uses only the realtime provider in milliseconds, so it does not depend on
    // startMonotonic having been set.
    fun elapsedMillis(): Long {
        val currentStartTime = startTime
        return if (!running) {
            0L
        } else {
            val nowRealtime = realtimeProvider()
            val totalElapsed = nowRealtime - currentStartTime
            val currentPause = if (pauseOffset > 0L) (nowRealtime - pauseOffset).coerceAtLeast(0L) else 0L
            val effectiveElapsed = totalElapsed - (totalPaused + currentPause)
            effectiveElapsed.coerceAtLeast(0L)
        }
    }
}
