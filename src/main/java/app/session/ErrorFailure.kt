package app.session

/**
 * Failure carrying only an error text; equality and hashing use just that text, so equal texts
 * make interchangeable keys.
 */
class ErrorFailure(val error: String) : SessionOutcome() {
    /**
     * Returns true if this Failure is equal to the specified Failure.
     *
     * Two Failures are equal if their error are equal.
     *
     * @param other Another Failure to compare with this Failure
     * @return true if the Failures are equal, false otherwise
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorFailure) return false
        return error == other.error
    }

    /**
     * Returns the hash code of this Failure instance.
     *
     * The hash code is computed based on the error of the Failure,
     * ensuring that two equal Failures will have the same hash code.
     *
     * @return The hash code of this Failure instance
     */
    override fun hashCode(): Int {
        return error.hashCode()
    }

    /**
     * Returns a string representation of this Failure.
     *
     * @return A string representation of this Failure instance
     */
    override fun toString(): String {
        // Prints as Failure(...), the same prefix ReasonedFailure uses.
        return "Failure(error=$error)"
    }
}
