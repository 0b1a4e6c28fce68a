package app.session

/** An upload was requested with a blank session id. */
internal class InvalidSessionInput : ExecutionResult()
