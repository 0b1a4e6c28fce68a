/*
 * Lifecycle state holding one local session id, printed in a short Verifying form.
 */
package app.session

data class VerifyingSession(
    val localSessionId: String,
) : LifecycleState() {
    override fun toString(): String = "Verifying(session=$localSessionId)"
}
