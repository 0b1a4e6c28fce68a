package app.session

/**
 * Terminal failure for a session, with its reason.
 */
internal data class TerminalFailure(val sessionId: String, val reason: String) : ExecutionResult()
