/*
 * A start decision that refuses a session with a reason; two instances are equal and hash alike
 * exactly when their reason strings match.
 */
package app.session

internal class SessionRejected(val reason: String) : ServiceStartDecision() {
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is SessionRejected -> false

        else -> reason == other.reason
    }

    override fun hashCode(): Int = reason.hashCode()

    override fun toString(): String = "Rejected(reason=$reason)"
}
