package app.session

/**
 * Removes the session id from the registry.
 */
internal class SessionRemover(private val sessionId: String) : Function1<Throwable?, Unit> {
    /**
     * The same removal runs whether or not a throwable is given.
     */
    override fun invoke(throwable: Throwable?) {
        FrameRegistry.inFlightSessions.remove(sessionId)
    }
}
