package app.session

/**
 * Data class, so equality covers all five fields.
 */
internal data class StartExecutionFinished(
    val token: Long,
    val request: PendingStartRequest,
    val automaticResume: Boolean,
    val supersedesRecovery: Boolean,
    val outcome: StartResultStatus
) : SessionMarker3
