/*
 * Immutable value for one screen's occlusion timeline entry, with equals, hashCode and toString
 * covering all six fields, in the manner of a data class.
 */
package app.session

class TimelineOcclusionPayload(
    val screenName: String,
    val type: String,
    val source: String,
    val target: String,
    val exclusions: List<Any?>,
    val active: List<TimelineOcclusionIntervalPayload>
) {
    /**
     * Fields are compared in declaration order and the first mismatch returns false; the two lists
     * compare by element equality.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is TimelineOcclusionPayload) {
            return false
        }
        val fa = obj
        if (this.screenName != fa.screenName) {
            return false
        }
        if (this.type != fa.type) {
            return false
        }
        if (this.source != fa.source) {
            return false
        }
        if (this.target != fa.target) {
            return false
        }
        if (this.exclusions != fa.exclusions) {
            return false
        }
        if (this.active != fa.active) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier hash over all six fields in declaration order, so objects equal
        // under equals produce the same hash.
        val result = (((this.screenName.hashCode() * 31 + this.type.hashCode()) * 31 +
                this.source.hashCode()) * 31 + this.target.hashCode()) * 31
        return this.active.hashCode() + ((result + this.exclusions.hashCode()) * 31)
    }

    override fun toString(): String {
        return "TimelineOcclusionPayload(screenName=" + this.screenName + ", type=" + this.type + ", source=" + this.source + ", target=" + this.target + ", exclusions=" + this.exclusions + ", active=" + this.active + ")"
    }
}
