package app.session

internal data class RunningState(val sessionContext: SessionContext) : NamedElement() {
    /**
     * Shows only the local session id, not the whole context.
     */
    override fun toString() = "Running(session=${sessionContext.localSessionId})"
}
