package app.session

/**
 * How a session start request ended after its preconditions and verification: [SessionSuccess],
 * [SkippedResult2], [ReasonedFailure] or [AlreadyInProgressEvent]. The start path also names it
 * BeginSessionOutcome.
 */
sealed class PreconditionResult
