package app.session

/**
 * Where screen tagging stands with respect to the session: no session checked yet
 * (SessionExistsCheck), a start in progress (StartingPhase), a bootstrap replaying its queues
 * (ReplayEntry), or a settled session (ExistsStopped).
 */
sealed interface RoutingSessionState
