package app.session

import android.os.SystemClock
import com.uxcam.screenaction.log.Verbose
import java.io.Closeable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Represents a runtime pipeline context for a specific screen session.
 *
 * This class serves as a container for the objects that are specific to a single
 * screen recording session, so they are managed as a unit.
 *
 * ## Threading Model
 * - Close operation is atomic and idempotent
 * - State reads use volatile semantics for visibility guarantees
 */
internal data class PipelineContext(
    val screenContextProvider: ScreenTransitionTracker,
    val bitmapProducer: ScreenshotManager,
    val frameSink: FrameFetcher?,
    val config: FramePipelineConfig,
    val epoch: Long,
    /**
     * Timestamp when this context was created.
     */
    val createdAtUptime: Long = SystemClock.uptimeMillis()
) : Closeable {

    /**
     * Flag indicating if the pipeline is currently enqueue-ready.
     */
    @Volatile
    var isReady: Boolean = false

    /**
     * Lock for synchronizing close operations.
     * Ensures only one thread marks this context as closed.
     */
    private val closeLock = ReentrantLock()

    /**
     * Flag indicating if this pipeline has been closed.
     * Once true, the pipeline cannot be reused.
     */
    @Volatile
    private var closed = false

    val isClosed: Boolean
        get() = closed

    private val verboseEnabled: Boolean
        get() = Verbose.verboseEnabled && Verbose.debugEnabled

    /**
     * Releases the resources held by this context.
     *
     * This method is idempotent - calling it multiple times has no additional effect.
     * It is thread-safe and can be called from any thread.
     */
    override fun close() {
        // Fast path: if already closed, return immediately
        if (closed) return

        // Double-checked locking. The volatile read above skips the lock once closed, and only the
        // first caller gets past this block to release anything.
        closeLock.withLock {
            // Double-check inside lock
            if (closed) return

            closed = true
            // Cleared under the same lock as closed. A reader outside the lock may still briefly
            // see closed true and isReady true.
            isReady = false
        }

        // Both branches are empty, so the bitmap producer is never released here, even when it is
        // AutoCloseable.
        try {
            // The bitmap producer is not explicitly released
            when (bitmapProducer) {
                is AutoCloseable -> {
                }

                else -> {
                }
            }
        } catch (ignored: Exception) {
            if (verboseEnabled) logWarning("Error releasing bitmap producer: ${ignored.message}")
        }

        // Each release step has its own try, so a failure is only logged. It neither skips later
        // steps nor escapes close().
        try {
            // Release screen context provider
            screenContextProvider.close()
        } catch (ignored: Exception) {
            if (verboseEnabled) logWarning("Error closing screen context provider: ${ignored.message}")
        }
    }

    /**
     * Overrides the generated toString to print only the epoch, config and the two flags, not the
     * provider objects.
     */
    override fun toString(): String =
        "PipelineContext(epoch=$epoch, config=$config, isReady=$isReady, closed=$closed)"

    /**
     * Swallows logging failures so close() cannot throw because of a log call.
     */
    private fun logWarning(message: String) {
        try {
            Verbose.logInternal(message, Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
