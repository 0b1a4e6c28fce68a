/*
 * Wraps one suspend call that asks the launcher to await the activity phase for this activity and
 * session context.
 */
package app.session

import android.app.Activity

internal class ActivityStartCoroutine(
    private val activity: Activity,
    private val sessionContext: SessionContext,
    private val launcher: SessionStarter
) {
    suspend operator fun invoke(): Any? =
        launcher.awaitActivityPhase(
            activity = activity,
            sessionContext = sessionContext
        )
}
