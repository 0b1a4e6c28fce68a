/*
 * Value type for one accepted screen tag, with equality and hashing written by hand over all seven
 * fields, so a tag matches another only when every field matches.
 */
package app.session

class AcceptedScreenTag(
    val activityId: Int,
    val contextId: Long,
    val epoch: Long,
    val name: String,
    val tagger: String,
    val isManual: Boolean,
    val isFragment: Boolean
) {
    /**
     * Identity returns true at once and any other type returns false; otherwise each of the seven
     * properties must match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AcceptedScreenTag) return false
        if (name != other.name) return false
        if (contextId != other.contextId) return false
        if (activityId != other.activityId) return false
        if (epoch != other.epoch) return false
        if (isManual != other.isManual) return false
        if (isFragment != other.isFragment) return false
        if (tagger != other.tagger) return false
        return true
    }

    /**
     * Folds the same seven fields as equals with factor 31, so equal tags hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = result * 31 + contextId.hashCode()
        result = result * 31 + activityId
        result = result * 31 + epoch.hashCode()
        result = result * 31 + isManual.hashCode()
        result = result * 31 + isFragment.hashCode()
        result = result * 31 + tagger.hashCode()
        return result
    }

    /**
     * Lists the fields in the same order that equals compares them.
     */
    override fun toString(): String =
        "AcceptedScreenTag(name=$name, contextId=$contextId, activityId=$activityId, epoch=$epoch, " +
            "isManual=$isManual, isFragment=$isFragment, tagger=$tagger)"
}
