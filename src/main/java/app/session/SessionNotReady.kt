package app.session

/** The session can't be uploaded yet (no manifest, wrong phase, already uploading); [message] says why. */
internal data class SessionNotReady(val message: String) : ExecutionResult()
