package app.session

/**
 * Wraps a skipped result so it can be recorded as a session event.
 */
data class Skip(val result: SkippedResult3) : SessionEvent()
