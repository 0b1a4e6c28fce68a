package app.session

import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.flow.first

/**
 * Starts a session for [trigger] only while the app is in the foreground; otherwise the
 * request is handed back to [SessionStarter] through its deferred-start callback.
 */

internal class DeferredSessionStart(
    private val owner: SessionStarter,
    private val trigger: Trigger,
    private val deferred: Boolean
) {
    suspend fun run() {
        val visibility = owner.appVisibilitySource.visibilityState.first { it != null }
        // Every state other than FOREGROUND is deferred, so this path never starts a session from
        // the background.
        if (visibility != AppVisibility.FOREGROUND) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SESSION_START_DEFERRED] Trigger=$trigger Visibility=$visibility",
                        Verbose.LogLevel.DEBUG,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    // A logging failure is swallowed so the request is still handed back.
                    e.printStackTrace()
                }
            }
            owner.enqueueStartRequest(trigger, deferred)
            // Returning here keeps startThroughGateway from also running.
            return
        }
        owner.startThroughGateway(trigger, deferred)
    }
}
