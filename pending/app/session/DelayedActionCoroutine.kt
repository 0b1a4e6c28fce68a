package app.session

class DelayedActionCoroutine(
    private val actionRunner: SessionStopper
) {
    suspend fun run(): Any? {
        // No exception is passed, and the call's result is returned unchanged.
        return actionRunner.awaitSessionStop(null as Exception?)
    }
}
