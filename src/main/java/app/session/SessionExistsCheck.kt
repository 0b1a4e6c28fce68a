package app.session

internal object SessionExistsCheck : Function2<Long, String, Boolean>, RoutingSessionState {
    override fun invoke(sessionId: Long, userId: String): Boolean {
        val runtime = ServiceContainer.getInstance()
        val sessionManager = runtime.getLifecycleManager()
        val result = sessionManager.resolveSession(sessionId, userId)
        // True only when the starting or running session resolves for the given id and time.
        return result != null
    }
}
