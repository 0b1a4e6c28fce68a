/*
 * Lifecycle state holding the session being started; its string shows only the local session id.
 */
package app.session

internal data class ServiceStarting(
    val session: SessionContext,
) : LifecycleState() {
    override fun toString(): String = "ServiceStarting(session=${session.localSessionId})"
}
