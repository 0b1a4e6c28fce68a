package app.session

/**
 * Result holding only a state; equality, hash and text all derive from it, so results with equal
 * states act as the same key.
 */
internal class NotReachedResult(
    val state: NamedElement
) {
    /**
     * Checks if this NotReachedResult is equal to another object
     *
     * Two NotReachedResult instances are considered equal if they have the same state.
     *
     * @param other Object to compare with this NotReachedResult
     * @return True if the objects are equal, false otherwise
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotReachedResult) return false
        return state == other.state
    }

    /**
     * Generates a hash code for this NotReachedResult based on its state
     *
     * The hash code is calculated solely from the state property to ensure
     * consistency with the equals() method implementation.
     *
     * @return Integer hash code for this object based on the state
     */
    override fun hashCode(): Int {
        return state.hashCode()
    }

    /**
     * Returns a string representation of this NotReachedResult
     *
     * The string representation includes the class name followed by the state value.
     *
     * @return String representation in the format "NotReached(state=STATE_NAME)"
     */
    override fun toString(): String {
        // Printed under the short name NotReached rather than the class name.
        return "NotReached(state=$state)"
    }
}
