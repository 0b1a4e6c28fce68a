package app.session

/**
 * Phase while a start is in progress.
 */
data class StartingPhase(
    val epoch: Long,
    val generation: Long,
    val previous: RoutingSessionState,
    val queued: ArrayDeque<BufferedActivityTag>
) : RoutingSessionState {
    /**
     * Nests the previous state's own string, so chained phases print inside each other.
     */
    override fun toString(): String =
        "Starting(epoch=$epoch, generation=$generation, previousPhase=$previous, queued=$queued)"
}
