package app.session

internal class PipelineBuilder(
    private val dependencies: ScreenshotManager
) : () -> SignalHolder {
    /**
     * Each call builds new condition instances in this fixed order, all sharing the one
     * ScreenshotManager.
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
