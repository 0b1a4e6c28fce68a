/*
 * Runs as a coroutine body. It suspends on the stopper, then asks the coordinator to record
 * StopBarrierSettled. Any failure except cancellation becomes a debug log line instead of an
 * exception.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Waits until the session [sessionId] has stopped, then enqueues a [StopBarrierSettled] for it.
 */
internal class LateStopCompletionTask(
    private val processor: SessionStopper,
    private val sessionId: String,
    private val model: SessionLifecycleCoordinator,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Suspends until the stopper reports the session stopped; if this throws, no
            // transition is submitted.
            processor.awaitSessionStop(sessionId)
            // A failed Result from submitTransition is logged rather than thrown, so the task
            // still completes normally.
            if (model.submitTransition(StopBarrierSettled(sessionId)).isFailure) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to enqueue late stop completion for $sessionId",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logFailure(e)
        }
    }

    private fun logFailure(e: Exception) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "Failed while observing late stop completion for $sessionId: ${e.message}",
                    Verbose.LogLevel.ERROR,
                    Verbose.LogTag.DEFAULT
                )
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }
}
