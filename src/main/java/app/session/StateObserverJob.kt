/*
 * Asks the session gateway's lifecycle manager to start the service for the request; the cast
 * throws unless the gateway is a LoadRunner.
 */
package app.session

private class StateObserverJob(
    private val manager: SessionStarter,
    private val request: SessionContext
) {
    suspend fun run() {
        val sessionState = manager.sessionGateway as LoadRunner

        sessionState.lifecycleManager.requestServiceStart(request)
    }
}
