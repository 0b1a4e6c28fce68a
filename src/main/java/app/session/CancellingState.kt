/*
 * A state value for a session being cancelled; toString leaves out uploadState.
 */
package app.session

data class CancellingState(
    val sessionId: String,
    val uploadState: SessionContext?
) : AbstractBoxBase() {
    override fun toString(): String = "Cancelling(session=$sessionId)"
}
