package app.session

/**
 * Failure with a reason, optional message and cause, and a trigger; all four decide equality.
 */
class ReasonedFailure(
    val reason: FailureReason,
    val message: String?,
    val exception: Throwable?,
    val trigger: Trigger
) : PreconditionResult() {
    /**
     * Returns true if this Failure is equal to the specified Failure.
     *
     * Two Failures are equal if their reason, message, exception, and trigger are equal.
     *
     * @param other Another Failure to compare with this Failure
     * @return true if the Failures are equal, false otherwise
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReasonedFailure) return false
        // The exception is compared with equals, which throwables usually leave as identity, so
        // failures from separate throws rarely match.
        return reason == other.reason &&
                message == other.message &&
                exception == other.exception &&
                trigger == other.trigger
    }

    /**
     * Returns the hash code of this Failure instance.
     *
     * The hash code is computed based on all properties of the Failure,
     * ensuring that two equal Failures will have the same hash code.
     *
     * @return The hash code of this Failure instance
     */
    override fun hashCode(): Int {
        var result = reason.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (exception?.hashCode() ?: 0)
        result = 31 * result + trigger.hashCode()
        return result
    }

    /**
     * Returns a string representation of this Failure.
     *
     * @return A string representation of this Failure instance
     */
    override fun toString(): String {
        // Prints as Failure(...), the same prefix ErrorFailure uses, so the class name is not in
        // the text.
        return "Failure(reason=$reason, message=$message, exception=$exception, trigger=$trigger)"
    }
}
