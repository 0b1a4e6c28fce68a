/*
 * An immutable record of one pending tag submission and its originating activity.
 */
package app.session

import android.app.Activity
import java.lang.ref.WeakReference

data class PendingTag(
    val activityRef: WeakReference<Activity>?,
    val mode: SubmissionMode,
    val source: SubmissionSource,
    val providedName: String?,
    val tagger: String?,
    val localSessionId: String?
) {
    /**
     * Captured once at construction, and 0 when the reference is null or already cleared; declared
     * in the body, so data-class equality ignores it.
     */
    val activityHash: Int = activityRef?.get()?.let { System.identityHashCode(it) } ?: 0
}
