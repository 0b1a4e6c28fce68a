/*
 * Identifies a session by its local and backend ids, its state and its stop reason.
 */
package app.session

data class SessionRef(
    val localSessionId: String,
    val backendSessionId: String?,
    val state: NamedElement,
    val stopReason: StopReason?
)
