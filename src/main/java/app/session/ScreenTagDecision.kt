/*
 * Value holder for one screen-tag outcome: name, tagger, activity, epoch and flags.
 */
package app.session

data class ScreenTagDecision(
    val screenName: String,
    val tagger: String,
    val activityId: Int,
    val epoch: Long,
    val isManual: Boolean,
    val isFragment: Boolean,
    val sessionRelativeTimeUs: Long,
)
