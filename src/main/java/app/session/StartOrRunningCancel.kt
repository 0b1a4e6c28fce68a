/*
 * A Plan variant carrying the local session id, the session context and an optional backend
 * session id, with a readable toString.
 */
package app.session

data class StartOrRunningCancel(
    override val localSessionId: String,
    val sessionContext: SessionContext,
    override val backendSessionId: String?
) : Plan() {
    /**
     * The string form reads StartOrRunningCancel(...).
     */
    override fun toString(): String =
        "StartOrRunningCancel(localSessionId=$localSessionId, sessionContext=$sessionContext, backendSessionId=$backendSessionId)"
}
