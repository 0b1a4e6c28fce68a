package app.session

/**
 * The outcome of one start phase (context or activity) of SessionInitializer, as the start
 * coroutine reads it: the phase completed, it was superseded by a stop, cancel or newer session,
 * or it failed and the start must be reported as failed.
 */
internal sealed class InitializationResult {
    object Success : InitializationResult()

    object Superseded : InitializationResult()

    data class Failed(val error: String, val cause: Throwable?) : InitializationResult()
}
