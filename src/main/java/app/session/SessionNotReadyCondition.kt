package app.session

/** Readiness condition backed by [ready], described as `session_not_ready`. */
internal class SessionNotReadyCondition(
    private val ready: CaptureStartTask,
) : Readiness {
    /**
     * Evaluates the ready task on every call; describe is constant.
     */
    override fun isReady(): Boolean = ready()

    override fun describe(): String = "session_not_ready"
}
