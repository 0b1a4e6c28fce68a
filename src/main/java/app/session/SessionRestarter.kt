/*
 * Restarts recording by first ending the current lifecycle state. A running session is stopped
 * through the recording pipeline, and a verifying session is cancelled by a task launched in the
 * manager's scope. The restart then passes 2000 to waitWhileRunning and clears the repository's
 * start flags. Finally it requests a new start from IdleState. Failures other than cancellation
 * are only logged, and only when both verbose and debug are on.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal class SessionRestarter(private val manager: SessionStarter) {

    suspend fun restart() {
        try {
            // If the gateway is not a LoadRunner, the cast throws. The catch below then logs the
            // error and no new start is requested.
            if ((manager.sessionGateway as LoadRunner).lifecycleManager.state.value is RunningState) {
                logSession("[NEW_SESSION] Active session detected -> stopping")
                PlanExecutor.executePlanWithDefaults(
                    manager.recordingPipeline
                )
            } else if ((manager.sessionGateway as LoadRunner).lifecycleManager.state.value is VerifyingSession) {
                logSession("[NEW_SESSION] Verification in progress -> cancelling")
                val gateway = manager.sessionGateway as LoadRunner
                // The cancel task is launched and not awaited, so the restart goes on to the wait
                // while the cancellation runs.
                if (gateway.lifecycleManager.state.value is VerifyingSession) {
                    val cancelTask = CancelSessionCoroutine(gateway)
                    manager.scope.launch { cancelTask() }
                }
            }

            // This wait runs in every case, including when the state was neither running nor
            // verifying.
            manager.waitWhileRunning(2000)

            // Clear the repository's start state before requesting a new session
            val repository = manager.sessionRepository
            repository.initialized.set(false)
            repository.sessionStarted = false
            repository.pending = null
            manager.sessionRepository.active = false
            manager.requestSessionStart(IdleState.INSTANCE, manager.startEnabled)

            // The replace produces the event text "[ startNewSession ]".
            UxLogger.logInfo("[ #event# ]".replace("#event#", "startNewSession"), HashMap<String, String>())
            logSession("New Session Start requested")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Failed to restart session cleanly: " + e.message, Verbose.LogLevel.ERROR, tag)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
        }
    }

    private fun logSession(message: String) {
        val tag = Verbose.LogTag.SESSION
        // Session messages need only the verbose flag, while the error path above also requires
        // debug.
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(message, Verbose.LogLevel.INFO, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
