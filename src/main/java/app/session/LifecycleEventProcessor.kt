/*
 * Drains the coordinator's transition channel, routing start requests, start/stop completions and
 * visibility changes to coordinator handlers.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.CancellationException

internal suspend fun SessionLifecycleCoordinator.processTransitions() {
    val tag = Verbose.LogTag.DEFAULT
    // Events are handled one at a time, and the loop ends only when the channel is closed.
    for (event in transitionChannel) {
        try {
            when (event) {
                is RequestHolder -> tryStartSession(takeStartRequest(event))
                is StartExecutionFinished -> onStartExecutionFinished(event)
                is StopBarrierSettled -> onStopExecutionFinished(event.sessionId)
                is VisibilityChangedEvent -> {
                    // Stored before dispatch so handlers see the new value; UNKNOWN updates it
                    // without calling any handler.
                    visibility = event.visibility
                    when (event.visibility) {
                        AppVisibility.FOREGROUND -> onForeground(event.occurredAtMs)
                        AppVisibility.BACKGROUND -> onBackground(event.occurredAtMs)
                        AppVisibility.UNKNOWN -> Unit
                    }
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown to stop the loop; any other exception is logged if enabled,
            // and the next event is processed.
            throw cause
        } catch (error: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Error processing lifecycle event ${event::class.simpleName}: ${error.message}", Verbose.LogLevel.ERROR, tag)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
        }
    }
}
