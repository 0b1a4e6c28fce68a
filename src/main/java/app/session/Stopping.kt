/*
 * Lifecycle state while a session stops, naming the local session, the backend session if known,
 * and the stop reason.
 */
package app.session

data class Stopping(
    val stoppingSessionId: String,
    val backendSessionId: String?,
    val stopReason: StopReason,
) : LifecycleState() {

    override fun toString(): String {
        return "Stopping(session=" + stoppingSessionId + ", backend=" + backendSessionId + ", reason=" + stopReason + ")"
    }
}
