/*
 * Keeps process-wide atomic counters for frame-lock failures per cause, fallbacks, privacy
 * fallbacks, backstop engagements, captures and their total pixel area. recordFailure logs the
 * per-cause summary, sorted by cause, when at least 60 seconds of uptime have passed since the
 * last warning.
 */
package app.capture

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts WebView frame-lock failures by cause; the summary warning is
 * throttled to one per 60s.
 */
object FrameLockDiagnostics {
    private val failureCounts = ConcurrentHashMap<String, AtomicLong>()
    private val lastWarnTime = AtomicLong(0L)
    private val captureCount = AtomicLong(0L)
    private val capturedPixels = AtomicLong(0L)
    private val fallbackCount = AtomicLong(0L)
    private val privacyFallbackCount = AtomicLong(0L)
    private val backstopCount = AtomicLong(0L)

    fun recordFailure(cause: String, nowMillis: Long = SystemClock.uptimeMillis()) {
        failureCounts.getOrPut(cause) { AtomicLong() }.incrementAndGet()
        val last = lastWarnTime.get()
        // compareAndSet lets only one of several racing callers claim a window and log. With last
        // = 0, a failure at 120000 ms logs and one at 150000 ms does not; the first failure logs
        // once uptime reaches 60 s.
        if (nowMillis - last >= 60_000L && lastWarnTime.compareAndSet(last, nowMillis)) {
            Log.w(
                "SampleSdk-FrameLock",
                "WebView frame-lock failures requiring privacy fallback since start: ${summarizeFailures()}"
            )
        }
    }

    fun logBackstop(cause: String) {
        // Only the first engagement is logged.
        if (backstopCount.incrementAndGet() == 1L) {
            Log.w(
                "SampleSdk-FrameLock",
                "WebView frame-lock backstop engaged (cause=$cause): this WebView has failed the same way for 4 captures running; frames remain protected by the coarse WebView fallback"
            )
        }
    }

    fun recordFallback() {
        fallbackCount.incrementAndGet()
    }

    fun recordPrivacyFallback() {
        privacyFallbackCount.incrementAndGet()
    }

    fun recordCapture(pixelArea: Int) {
        captureCount.incrementAndGet()
        capturedPixels.addAndGet(pixelArea.toLong())
    }

    /**
     * Sorts causes by name so the output is stable, for example "a=2 b=1"; each count is read at
     * the moment it is joined.
     */
    fun summarizeFailures(): String {
        return failureCounts
            .entries
            .sortedWith { a, b -> a.key.compareTo(b.key) }
            .joinToString(" ") { entry -> "${entry.key}=${entry.value.get()}" }
    }
}
