/*
 * Runs one session start and reports its outcome back to the coordinator. run calls startExecutor
 * with the request and its precondition flag. It then wraps the status, the token and both restart
 * flags in a StartExecutionFinished transition and submits it. A thrown start error and a failed
 * submission are logged rather than thrown, so a completion is still submitted when the start
 * itself throws.
 */
package app.session

import com.uxcam.screenaction.log.Verbose

import java.util.concurrent.CancellationException

internal class SessionStartCoroutine2(
    private val starter: SessionLifecycleCoordinator,
    private val request: PendingStartRequest,
    private val sessionToken: Long,
    private val autoCapture: Boolean,
    private val persistent: Boolean
) {
    suspend fun run() {
        val status = try {
            starter.startExecutor(request, request.enforcePreconditions)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Error executing serialized session start: " + t.message,
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            // A start that throws is reported as DEFERRED_UNTIL_SIGNAL, so the completion
            // transition is still built and submitted.
            StartResultStatus.DEFERRED_UNTIL_SIGNAL
        }

        // autoCapture and persistent map to isAutoRestart and restartAfterStop, and sessionToken
        // becomes the transitionId.
        val completion = StartExecutionFinished(
            transitionId = sessionToken,
            request = request,
            isAutoRestart = autoCapture,
            restartAfterStop = persistent,
            status = status
        )
        // Log instead of throwing when the completion cannot be enqueued.
        if (starter.submitTransition(completion).isFailure) {
            val token = sessionToken
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to enqueue session start completion for token=" + token,
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
