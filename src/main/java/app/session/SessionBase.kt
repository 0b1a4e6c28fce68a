package app.session

/** What SessionStopper decides to do with a stop request: execute a plan, join a stop, or skip. */
sealed class SessionBase
