package app.session

internal class DelayedActionCoroutine(
    private val actionRunner: SessionStopper
) {
    suspend fun run(): Any? {
        // No session id is passed, and the call's result is returned unchanged.
        return actionRunner.awaitSessionStop(null)
    }
}
