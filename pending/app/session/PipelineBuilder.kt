package app.session

class PipelineBuilder(
    private val dependencies: SessionController
) : () -> SignalHolder {
    /**
     * Each call builds new condition instances in this fixed order, all sharing the one
     * SessionController.
     */
    override fun invoke(): SignalHolder {
        val conditions = listOf<Readiness>(
            SessionNotReadyCondition(OcclusionResult(dependencies)),
            PendingFlightCondition(HashHelperB(dependencies)),
            LayoutNotSettled(DeferredLoader(dependencies)),
            TagCommitPolicy(DeferredCall(dependencies), DeferredInitializer(dependencies)),
            FrameSyncCondition(DeferredRefreshAction(dependencies))
        )
        return SignalHolder(conditions)
    }
}
