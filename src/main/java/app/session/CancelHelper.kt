/*
 * Hands a session cancel to the cancel gateway on a shared background scope, so the caller returns
 * without waiting for the cancel to run. If getting the gateway throws, the cancel is dropped and,
 * with verbose logging on, an error is logged; a failure of that log call only prints its stack
 * trace.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal abstract class CancelHelper private constructor() {

    companion object {
        /**
         * SupervisorJob keeps one failed cancel coroutine from cancelling the scope, so later
         * launches on it still run.
         */
        private val scope: CoroutineScope =
            CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @JvmStatic
        fun cancelSession(reason: CancelReason?, trigger: VerificationError2, sessionId: String?) {
            try {
                // The gateway is fetched on the caller's thread, so only its absence is caught
                // here; exceptions thrown inside the launched coroutine are not caught by this
                // try.
                val cancelGateway = ServiceContainer.getInstance().getCancelGateway()

                // Queue the cancel action in the background
                scope.launch {
                    cancelGateway.cancelSession(trigger, reason, sessionId)
                }

            } catch (e: Exception) {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[CANCEL_HELPER] Cancel gateway unavailable, no session to cancel: ${e.message}",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.SESSION
                        )
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            }
        }
    }
}
