/*
 * Adapts SessionStarter to an activity callback that launches awaitActivityPhase for each activity
 * on the starter's scope.
 */
package app.session

import android.app.Activity
import kotlinx.coroutines.launch

// Activity start handler
internal class ActivityStartHandler(
    private val scope: SessionStarter,
    private val session: SessionContext
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        scope.scope.launch {
            scope.awaitActivityPhase(activity, session)
        }
    }
}
