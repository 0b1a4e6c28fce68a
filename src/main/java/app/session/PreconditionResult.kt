package app.session

/**
 * How a session start request ended after its preconditions and verification: [SessionSuccess],
 * [PreconditionSkipped], [ReasonedFailure] or [AlreadyInProgressEvent]. The start path also names it
 * BeginSessionOutcome.
 */
sealed class PreconditionResult
