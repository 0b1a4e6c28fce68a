package app.session

/**
 * The cancel goes ahead: ConfigLoader.cancelSession moved the session to CANCELLING and runs the
 * chosen plan, timing it from startTime (wall clock).
 */
internal data class ExecuteCommand2(
    val sessionId: String,
    val reason: CancelReason,
    val plan: Plan,
    val startTime: Long
) : CommandResult()
