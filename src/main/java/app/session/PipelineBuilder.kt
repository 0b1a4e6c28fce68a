/*
 * Each call creates a new SignalHolder from five readiness conditions, built in a fixed order.
 * Every condition wraps deferred actions that share the same ScreenshotManager dependency object.
 */
package app.session

internal class PipelineBuilder(
    private val dependencies: ScreenshotManager
) : () -> SignalHolder {
    override fun invoke(): SignalHolder {
        val conditions = listOf<Readiness>(
            SessionNotReadyCondition(CaptureStartTask(dependencies)),
            PendingFlightCondition(FlushLambda(dependencies)),
            LayoutNotSettled(DeferredLoader(dependencies)),
            TagCommitPolicy(DeferredCall(dependencies), DeferredInitializer(dependencies)),
            FrameSyncCondition(DeferredRefreshAction(dependencies))
        )
        return SignalHolder(conditions)
    }
}
