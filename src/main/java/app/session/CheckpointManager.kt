package app.session

import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Manages periodic checkpoint writing.
 * 
 * Features:
 * - Event-based threshold: triggers after CHECKPOINT_EVENT_THRESHOLD facts are recorded
 * - Time-based threshold: triggers after CHECKPOINT_INTERVAL_MS even if event threshold not reached
 */
internal class CheckpointManager {

    /**
     * eventCount is only reported in the write log. pendingFacts drives both thresholds. Every
     * checkpoint write resets both counters together.
     */
    private val eventCount = AtomicInteger(0)
    private val pendingFacts = AtomicInteger(0)
    private val lastCheckpointTime = AtomicLong(0)
    @Volatile
    private var running = false

    @Volatile
    private var executor: ScheduledExecutorService? = null
    private var scheduledTask: ScheduledFuture<*>? = null
    /**
     * Start the checkpoint manager.
     * Sets up the periodic time-based checkpoint task.
     */
    @Synchronized
    fun start() {
        // A second start() returns here, so a second executor and periodic task are never created.
        if (running) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Checkpoint manager already running", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }

        running = true
        // The first time check measures from start, not from the epoch held by the initial zero.
        lastCheckpointTime.set(System.currentTimeMillis())
        eventCount.set(0)

        // Start periodic time-based checkpoint task
        executor = Executors.newSingleThreadScheduledExecutor()
        // The initial delay equals the period, so the first check runs 120000 ms after start. All
        // writes share this single thread, so they never overlap.
        scheduledTask = executor?.scheduleAtFixedRate({
            runCheckpointTask()
        }, CHECKPOINT_INTERVAL_MS, CHECKPOINT_INTERVAL_MS, TimeUnit.MILLISECONDS)

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("Checkpoint manager started (event threshold: $CHECKPOINT_EVENT_THRESHOLD, time threshold: ${CHECKPOINT_INTERVAL_MS}ms)", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Record a timeline fact.
     * Triggers immediate checkpoint if event threshold reached.
     * 
     * @param thresholdReason Reason passed to the checkpoint when the threshold is reached
     */
    fun recordFact(thresholdReason: String) {
        // Facts recorded before start() are dropped and never counted.
        if (!running) return

        eventCount.incrementAndGet()
        val newPendingFacts = pendingFacts.incrementAndGet()

        // Check event-based threshold
        if (newPendingFacts >= CHECKPOINT_EVENT_THRESHOLD) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Timeline fact threshold reached: $newPendingFacts facts", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Counters reset on the caller's thread before the write is queued, so later facts
            // start a new count right away.
            eventCount.set(0)
            pendingFacts.set(0)

            // Write checkpoint on background thread (don't block event processing)
            executor?.execute {
                writeCheckpoint(thresholdReason)
            }
        }
    }

    /**
     * Background task that runs every CHECKPOINT_INTERVAL_MS.
     * Writes checkpoint if time threshold reached.
     */
    private fun runCheckpointTask() {
        // ScheduledExecutorService suppresses all later runs once a periodic task throws. Catching
        // here keeps the timer alive.
        try {
            checkTimeThreshold()
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Error in checkpoint task: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    /**
     * Check if time-based threshold reached and write checkpoint.
     */
    private fun checkTimeThreshold() {
        if (!running) return

        val now = System.currentTimeMillis()
        val lastCheckpoint = lastCheckpointTime.get()
        val timeSince = now - lastCheckpoint

        // An idle interval writes nothing. A recent threshold write also postpones this one. With
        // checks at 120 s and 240 s and a threshold write at 150 s, the 240 s check sees only 90 s
        // elapsed.
        if (timeSince >= CHECKPOINT_INTERVAL_MS && pendingFacts.get() > 0) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Time threshold reached: ${timeSince}ms since last checkpoint", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            writeCheckpoint("time_threshold")
        }
    }

    /**
     * Write a checkpoint by flushing the backstop, then reset the counters.
     */
    private fun writeCheckpoint(reason: String) {
        try {
            val eventsSinceLastCheckpoint = eventCount.get()

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Writing checkpoint (reason: $reason, events: $eventsSinceLastCheckpoint)", Verbose.LogLevel.INFO, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val sdkRoot = ServiceContainer.getInstance().pipeline

            // A missing backstop skips the flush, but the counters and time below still reset.
            if (sdkRoot != null) {
                sdkRoot.flush()
            }

            // Reset counters
            eventCount.set(0)
            pendingFacts.set(0)
            // The interval is measured from when the flush ends, not from when it started.
            lastCheckpointTime.set(System.currentTimeMillis())

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Checkpoint written successfully", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            // A failed write keeps at least one fact pending. The next periodic check retries
            // while facts remain pending.
            pendingFacts.compareAndSet(0, 1)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Failed to write checkpoint: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    companion object {
        private const val CHECKPOINT_EVENT_THRESHOLD = 50
        /**
         * Two minutes.
         */
        private const val CHECKPOINT_INTERVAL_MS = 120000L

        // Singleton instance
        private val INSTANCE = AtomicReference<CheckpointManager?>(null)

        /** The process-wide instance, created on first use. */
        @JvmStatic
        val current: CheckpointManager
            get() = INSTANCE.get() ?: run {
                INSTANCE.compareAndSet(null, CheckpointManager())
                INSTANCE.get()!!
            }
    }
}
