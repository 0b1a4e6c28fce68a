/*
 * Tracks screen tags by activity id as they move from unaccepted to accepted. Manual tags are
 * committed at once, and the latest accepted tag is kept as a decision.
 */
package app.session

internal class ScreenTagState {
    var lastTag: ScreenTagDecision? = null
    val unacceptedTags: MutableMap<Int, String> = mutableMapOf()
    val acceptedTagNames: MutableMap<Int, String> = mutableMapOf()
    val committedTags: MutableMap<Int, String> = mutableMapOf()
    val committedTagIds: MutableSet<Int> = mutableSetOf()
    var screenTaggingEnabled: Boolean = true

    /**
     * Accepting removes any pending unaccepted entry for the same id, and the new decision's
     * session-relative time is zero.
     */
    fun acceptTag(acceptedTag: AcceptedScreenTag) {
        acceptedTagNames[acceptedTag.activityId] = acceptedTag.name
        unacceptedTags.remove(acceptedTag.activityId)
        lastTag = ScreenTagDecision(
            activityId = acceptedTag.activityId,
            epoch = acceptedTag.epoch,
            sessionRelativeTimeUs = 0L,
            screenName = acceptedTag.name,
            tagger = acceptedTag.tagger,
            isManual = acceptedTag.isManual,
            isFragment = acceptedTag.isFragment,
        )

        // Only manual tags are committed here; other tags stay accepted but uncommitted.
        if (acceptedTag.isManual) {
            committedTags[acceptedTag.activityId] = acceptedTag.name
            committedTagIds += acceptedTag.activityId
        }
    }
}
