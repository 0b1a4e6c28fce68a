/*
 * Cancel event for a local session, with a timestamp that defaults to the creation time in
 * milliseconds.
 */
package app.session

data class SessionRequestedEvent(
    val localSessionId: String,
    val reason: CancelReason,
    val trigger: VerificationError2,
    val timestamp: Long = System.currentTimeMillis()
) : SessionCancelEvent()
