package app.session

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Activity tag submission that is waiting to be handled.
 *
 * @property activityRef Weak reference to the originating activity, if any.
 * @property screenName Tag name, if already known.
 * @property tagger Tagger id, if any.
 */
data class BufferedActivityTag(
    val activityRef: WeakReference<Activity>?,
    val wasActivityExplicit: Boolean,
    val mode: SubmissionMode,
    val source: SubmissionSource,
    val screenName: String?,
    val tagger: String?,
) {
    /**
     * Labelled PendingSubmission instead of the class name; the weak reference prints as the
     * reference object, not the activity.
     */
    override fun toString(): String =
        "PendingSubmission(activityRef=$activityRef, wasActivityExplicit=$wasActivityExplicit, mode=$mode, " +
            "source=$source, screenName=$screenName, tagger=$tagger)"
}
