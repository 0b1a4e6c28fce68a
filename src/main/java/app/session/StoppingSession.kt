package app.session

/**
 * State of a session that is being stopped.
 */
data class StoppingSession(
    val session: SessionContext,
) : AbstractBoxBase() {
    /**
     * Logs only the local session id instead of the whole session context.
     */
    override fun toString(): String = "Stopping(session=${session.localSessionId})"
}
