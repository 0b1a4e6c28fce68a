package app.session

/**
 * Phase while a start is in progress.
 */
data class StartingPhase(
    val epoch: Long,
    val generation: Long,
    val previousPhase: RoutingSessionState,
    val queued: ArrayDeque<BufferedActivityTag>
) : RoutingSessionState {
    /**
     * Nests previousPhase's own string, so chained phases print inside each other.
     */
    override fun toString(): String =
        "Starting(epoch=$epoch, generation=$generation, previousPhase=$previousPhase, queued=$queued)"
}
