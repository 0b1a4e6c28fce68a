package app.session

/**
 * The settled tagging state once a bootstrap has drained; startTime and endTime keep the epoch and
 * generation of the session it belongs to.
 */
internal data class ExistsStopped(val startTime: Long, val endTime: Long) : RoutingSessionState
