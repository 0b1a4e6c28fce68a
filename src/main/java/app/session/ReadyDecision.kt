package app.session

/**
 * Ready result of four fields; previousName and decisionBeforeDispatch may be null and still count
 * in equality.
 */
internal class ReadyDecision(
    val decision: ScreenTagDecision,
    val resolutionEffect: ResolutionEffect,
    val previousName: String?,
    val decisionBeforeDispatch: ScreenTagDecision?
) {
    /**
     * Determines whether two Ready objects are equal.
     *
     * Two Ready objects are equal if all their properties (decision, resolutionEffect,
     * previousName, and decisionBeforeDispatch) have the same values.
     *
     * @param other The object to compare with this Ready instance.
     * @return true if the objects are equal, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReadyDecision) return false
        return decision == other.decision &&
                resolutionEffect == other.resolutionEffect &&
                previousName == other.previousName &&
                decisionBeforeDispatch == other.decisionBeforeDispatch
    }

    /**
     * Generates a hash code for this Ready based on all properties.
     *
     * The hash code is computed using all properties to ensure that two equal
     * Ready objects always have the same hash code.
     *
     * @return The hash code of this Ready instance.
     */
    override fun hashCode(): Int {
        // The 31-based fold hashes null as 0; with hashes 1, 2, null, null the result is
        // ((1*31+2)*31+0)*31+0 = 31713.
        var result = decision.hashCode()
        result = 31 * result + resolutionEffect.hashCode()
        result = 31 * result + (previousName?.hashCode() ?: 0)
        result = 31 * result + (decisionBeforeDispatch?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns a string representation of this Ready object.
     *
     * The string includes the class name and the values of all properties.
     *
     * @return A string representation of this Ready instance.
     */
    override fun toString(): String {
        // Prints as Ready(...), not ReadyDecision.
        return "Ready(decision=$decision, resolutionEffect=$resolutionEffect, previousName=$previousName, decisionBeforeDispatch=$decisionBeforeDispatch)"
    }
}
