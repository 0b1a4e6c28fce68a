/*
 * Success outcome that pairs a session id with its cancel reason.
 */
package app.session

internal data class SessionSuccessResult(
    val sessionId: String,
    val reason: CancelReason,
) : SessionOutcome() {
    override fun toString(): String = "Success(sessionId=$sessionId, reason=$reason)"
}
