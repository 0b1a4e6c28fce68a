/*
 * Execution result recording that a session was skipped, why, and whether its data was uploaded.
 */
package app.session

internal class SkippedSession(
    val sessionId: String,
    val reason: String,
    val dataUploaded: Boolean,
) : ExecutionResult() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkippedSession) return false

        if (sessionId != other.sessionId) return false
        if (reason != other.reason) return false
        if (dataUploaded != other.dataUploaded) return false

        return true
    }

    override fun hashCode(): Int {
        val result = sessionId.hashCode()
        // The hash draws only on the three fields equals compares, so equal results hash alike.
        return HashCodes.combine(reason.hashCode(), 31 * result, 31) + java.lang.Boolean.hashCode(dataUploaded)
    }

    override fun toString(): String {
        return "Skipped(sessionId=${sessionId}, reason=${reason}, dataUploaded=${dataUploaded})"
    }
}
