/*
 * Accumulates scan and snapshot counters in the atomic fields of a process-wide singleton, so
 * callers on different threads can add to them without locking. recordTiming and recordSnapshot
 * add to running totals, and logStats turns those totals into integer averages.
 */
package app.privacy

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal object ScanStats {
    private val sampleCount = AtomicInteger(0)
    private val totalDurationMs = AtomicLong(0)
    private val totalSetSize = AtomicInteger(0)

    // Scan stats
    private val totalElapsed = AtomicLong(0)
    private val totalOtherTwo = AtomicInteger(0)
    private val totalOther = AtomicInteger(0)

    // Snapshot stats
    private val snapshotCount = AtomicInteger(0)
    private val totalFirstCount = AtomicInteger(0)
    private val totalSecondCount = AtomicInteger(0)

    private val flagCount = AtomicInteger(0)
    private val gestureCount = AtomicInteger(0)


    /**
     * Every hundredth recorded sample, for example the 100th and the 200th call, triggers
     * logStats.
     */
    fun recordTiming(durationMs: Long, fieldCount: Int) {
        sampleCount.incrementAndGet()
        totalDurationMs.addAndGet(durationMs)
        totalSetSize.addAndGet(fieldCount)

        // Compute summary every 100 samples
        if (sampleCount.get() % 100 == 0) {
            logStats()
        }
    }

    fun recordEmpty(rootView: SensitiveRoot, elapsed: Int, other: Int) {
    }

    fun recordSnapshot(
        rootView: SensitiveRoot,
        gestures: Int,
        maskedCount: Int,
        snapshotCount: Int
    ) {
        // The snapshotCount parameter shadows the counter property, so this. is needed to reach
        // the AtomicInteger.
        this.snapshotCount.incrementAndGet()
        val firstCount = maskedCount
        val secondCount = snapshotCount
        this.totalFirstCount.addAndGet(firstCount)
        this.totalSecondCount.addAndGet(secondCount)
    }

    fun logStats() {
        val samples = sampleCount.get()
        // Returning on zero samples keeps the divisions below from throwing ArithmeticException.
        if (samples == 0) return

        // Integer division truncates, so 250 ms over 100 samples averages to 2.
        val avgTiming = totalDurationMs.get() / samples
        val avgSize = totalSetSize.get() / samples

        // Scan stats
        val avgElapsed = if (samples > 0) totalElapsed.get() / samples else 0L
        val avgOtherTwo = if (samples > 0) totalOtherTwo.get() / samples else 0
        val avgOther = if (samples > 0) totalOther.get() / samples else 0

        // Snapshot stats
        val snapshots = snapshotCount.get().coerceAtLeast(1)
        val avgFirstCount = totalFirstCount.get() / snapshots
        val avgSecondCount = totalSecondCount.get() / snapshots

        if (flagCount.get() > 0) {
            gestureCount.get()
            flagCount.get()
        }
    }
}
