/*
 * A session transition that records how a start request ended: its restart flags and its resulting
 * status.
 */
package app.session

internal data class StartExecutionFinished(
    val transitionId: Long,
    val request: PendingStartRequest,
    val isAutoRestart: Boolean,
    val restartAfterStop: Boolean,
    val status: StartResultStatus
) : SessionTransition
