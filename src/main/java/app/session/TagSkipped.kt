/*
 * A tag result for a skipped tag, with value equality over reason and details.
 */
package app.session

class TagSkipped(val reason: TagStatus, val details: String) : TagResult() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TagSkipped) return false

        if (reason != other.reason) return false
        if (details != other.details) return false

        return true
    }

    /**
     * Combines both fields with the multiplier 31, so objects that are equal under equals share a
     * hash code.
     */
    override fun hashCode(): Int {
        var result = reason.hashCode()
        result = 31 * result + details.hashCode()
        return result
    }

    /**
     * Prints under the name Skipped rather than the class name.
     */
    override fun toString(): String {
        return "Skipped(reason=$reason, details=$details)"
    }
}
