/*
 * Keeps the active pipeline context in an atomic reference and closes each context it replaces on
 * a background teardown thread. swapContext publishes the new context at once, so callers never
 * wait on close.
 */
package app.session

import android.os.SystemClock
import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the current pipeline context and closes the replaced one on a dedicated daemon thread.
 */

internal class PipelineContextSwapper {

    @JvmField val current = AtomicReference<PipelineContext?>(null)

    /**
     * A single thread runs closes one at a time in submission order. As a daemon it does not keep
     * the process alive, and its priority is 1 + 3 = 4, below normal.
     */
    private val teardownExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sdk-pipeline-teardown").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY + 3
        }
    }

    val pipelineFactory = SessionTimelineHolder(this)

    fun swapContext(newContext: PipelineContext) {
        SystemClock.uptimeMillis()
        // getAndSet hands each replaced context to exactly one caller, so it is queued for close
        // once.
        val previous = current.getAndSet(newContext)
        if (previous != null) {
            teardownExecutor.submit(Runnable {
                closeContext(previous)
            })
        }
    }

    companion object {
        /**
         * Close failures are logged only when verbose and debug logging are both on; otherwise
         * they are dropped.
         */
        private fun closeContext(oldContext: PipelineContext) {
            try {
                SystemClock.uptimeMillis()
                oldContext.close()
                SystemClock.uptimeMillis()
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Error closing old pipeline context: ${e.message}",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
        }
    }
}
