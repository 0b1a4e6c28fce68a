package app.session

class SessionLifecycleContinuation(
    private val manager: SessionManager2,
) : SuspendContinuation {
    /**
     * The continuation's result is whatever recoverStuckServiceStart returns.
     */
    override suspend fun run(): Boolean = manager.recoverStuckServiceStart()
}
