/*
 * Runs a suspending lifecycle block and swallows any Exception it throws, logging the failure with
 * the action name only when both verbose and debug logging are on.
 */
package app.session

import com.uxcam.screenaction.log.Verbose

internal suspend inline fun safeLifecycleAction(
    block: suspend () -> Unit,
    actionName: String
) {
    try {
        block()
    } catch (e: Exception) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[LIFECYCLE] Failed to $actionName: ${e.message}",
                    Verbose.LogLevel.ERROR,
                    Verbose.LogTag.DEFAULT
                )
            } catch (logFailure: Exception) {
                logFailure.printStackTrace()
            }
        }
    }
}
