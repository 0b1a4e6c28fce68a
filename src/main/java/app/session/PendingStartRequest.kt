/*
 * Holds a deferred start trigger and, for manual tag requests, re-attaches the weakly held
 * activity only while it is still alive.
 */
package app.session

import android.app.Activity
import java.lang.ref.WeakReference

internal data class PendingStartRequest(
    val storedTrigger: Trigger,
    val enforcePreconditions: Boolean,
    val manualActivity: WeakReference<Activity>?,
) {
    internal fun resolveTrigger(): Trigger {
        val manual = storedTrigger as? ManualTagRequest ?: return storedTrigger
        val weakActivity = manualActivity
        // A lifecycle check that throws counts as unusable, so the activity becomes null.
        val activity = weakActivity?.get()?.takeIf { candidate ->
            runCatching { !candidate.isFinishing && !candidate.isDestroyed }
                .getOrDefault(false)
        }
        return manual.withActivity(activity)
    }
}
