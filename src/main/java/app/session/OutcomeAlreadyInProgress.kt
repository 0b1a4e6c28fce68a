/*
 * Session outcome meaning a start found a session already in progress; equality, hashing and text
 * all rest on the session id alone.
 */
package app.session

internal class OutcomeAlreadyInProgress(
    val sessionId: String,
) : SessionOutcome() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OutcomeAlreadyInProgress) return false

        if (sessionId != other.sessionId) return false

        return true
    }

    override fun hashCode(): Int {
        return sessionId.hashCode()
    }

    override fun toString(): String {
        return "AlreadyInProgress(sessionId=${sessionId})"
    }
}
