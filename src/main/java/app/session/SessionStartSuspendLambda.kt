/*
 * Starts a session through the lifecycle handler's gateway, passing isIntentional as the app-key
 * check flag. When the handler is not yet set, it logs only if verbose and debug logging are both
 * on, and returns DEFERRED_UNTIL_SIGNAL instead of starting.
 */
package app.session

import com.uxcam.screenaction.log.Verbose

internal suspend fun ServiceContainer.deferredSessionStart(
    trigger: Trigger,
    isIntentional: Boolean,
): StartResultStatus {
    val coordinator = lifecycleHandler
    if (coordinator == null) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "Session start deferred because starter initialization is incomplete",
                    Verbose.LogLevel.ERROR,
                    Verbose.LogTag.DEFAULT,
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return StartResultStatus.DEFERRED_UNTIL_SIGNAL
    }
    return coordinator.startThroughGateway(trigger = trigger, checkAppKey = isIntentional)
}
