package app.session

internal object SessionExistsCheck : Function2<Long, String, Boolean>, RoutingSessionState {
    override fun invoke(sessionId: Long, userId: String): Boolean {
        val runtime = ServiceContainer.getInstance()
        val sessionManager = runtime.manager
        val result = sessionManager.findSession(sessionId, userId)
        // True only when a session matches both the id and the user.
        return result != null
    }
}
