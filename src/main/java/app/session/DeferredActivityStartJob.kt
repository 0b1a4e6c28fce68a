/*
 * Runs the activity-start phase of a session start on the main thread and acts on its result.
 * Success ends quietly. A superseded phase clears a stuck service start for that session. A
 * failure clears the repository's initialized flag and is reported through the owner. Thrown
 * exceptions other than cancellation are also reported as failures.
 */
package app.session

import android.app.Activity
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class DeferredActivityStartJob(
    private val activity: Activity,
    private val phase: SessionContext,
    private val owner: SessionStarter
) {
    suspend fun run() {
        try {
            // The coroutine is built and invoked inside withContext(Dispatchers.Main), so the
            // activity work happens on the main thread while run itself may be called from any
            // dispatcher.
            when (
                val result = withContext(Dispatchers.Main) {
                    ActivityStartCoroutine(activity, phase, owner)()
                }
            ) {
                InitializationResult.Success -> return
                InitializationResult.Superseded -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[SESSION_START] Deferred activity phase superseded for ${phase.localSessionId}",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (logFailure: Exception) {
                            logFailure.printStackTrace()
                        }
                    }
                    // The warning is logged only when verbose and debug logging are both on, but
                    // this lifecycle cleanup runs either way.
                    owner.lifecycleManager.failStuckServiceStarting(phase.localSessionId)
                }
                is InitializationResult.Failed -> {
                    // initialized is cleared before the failure is reported, so the repository no
                    // longer shows a start in progress.
                    owner.sessionRepository.initialized.set(false)
                    owner.reportStartFailure(phase, result)
                }
                else -> Unit
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being reported
            // as a failed start by the catch below.
            throw cancellation
        } catch (exception: Exception) {
            // Any other exception becomes a Failed result, with a fallback message when the
            // exception has none.
            owner.reportStartFailure(
                phase,
                InitializationResult.Failed(exception.message ?: "Deferred activity initialization failed", exception)
            )
        }
    }
}
