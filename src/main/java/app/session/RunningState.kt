/*
 * A lifecycle state holding its session; toString prints only the local session id.
 */
package app.session

internal data class RunningState(val session: SessionContext) : LifecycleState() {
    override fun toString() = "Running(session=${session.localSessionId})"
}
