package app.session

/**
 * The stop service SessionLifecycleCoordinator uses for a background stop: stops the running
 * session and lets the caller wait until the stop has completed.
 */
internal interface StopGateway {
    suspend fun stopSession(isManual: Boolean, reason: String, skipUpload: Boolean): Boolean

    suspend fun awaitStopCompletion()
}
