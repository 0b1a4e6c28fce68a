/*
 * A failed verification result: an error kind, an optional message and cause, and a retryable flag
 * that defaults to true.
 */
package app.session

data class VerificationError(
    val reason: ErrorKind,
    val message: String?,
    val retryable: Boolean = true,
    val exception: Throwable? = null,
) : VerificationResult() {
    /**
     * This is not a constructor property, so the generated equals and copy ignore it. It stays
     * null and adds 0 to hashCode.
     */
    val retryAfterSeconds: Int? = null

    override fun hashCode(): Int {
        var result = reason.hashCode()
        result = result * 31 + (message?.hashCode() ?: 0)
        result = result * 31 + retryable.hashCode()
        result = result * 31 + (retryAfterSeconds?.hashCode() ?: 0)
        result = result * 31 + (exception?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "Failure(reason=$reason, message=$message, retryable=$retryable, retryAfterSeconds=$retryAfterSeconds, exception=$exception)"
}
