package app.session

/**
 * Holds the session manager.
 */
internal class SessionManagerHolder(
    val sessionManager: LogFileManager
)
