/*
 * Supplies the starter's fallbackGateway when one exists; otherwise it assembles a new LoadRunner
 * from the starter's context, repositories and scope plus freshly built helpers. The new runner is
 * not written back to fallbackGateway, so each call made while it is null builds another.
 */
package app.session

internal class LazyEngineProvider(private val holder: SessionStarter) : () -> StateMarker {
    override fun invoke(): StateMarker {
        val starter = holder
        val internalGateEngine = starter.fallbackGateway
        if (internalGateEngine == null) {
            // The starter's context must be non-null here, or !! throws before anything is built.
            val debugManager = ContextBuilder(starter.context!!, starter.uxConfigRepository, starter.environmentProvider, FileNameProvider.getRootPath(true), null)
            val usageStatsProvider = VerificationRepository2(starter.context!!, starter.uxConfigRepository, starter.environmentProvider, contextBuilder = debugManager)
            val interfaceContext = SettingsApplier(starter.context, ServiceContainer.getInstance().getPipeline(), starter.lifecycleManager)
            // One SharedPrefsWriter instance is shared by both the offline session counter and the
            // PreferenceHolder.
            val amassSessionIdProvider = SharedPrefsWriter(starter.context!!)
            val offlineSessionCounter = OfflineSessionCounter(amassSessionIdProvider)
            val requestQueue = PreferenceHolder(amassSessionIdProvider)
            // The container's lifecycleInfo is created on first need and stored, so later calls
            // reuse that same EventBuffer.
            return LoadRunner(starter.context, usageStatsProvider, interfaceContext, starter.sessionRepository, starter.uxConfigRepository, debugManager, offlineSessionCounter,
                ServiceContainer.getInstance().let { runtime -> runtime.lifecycleInfo ?: EventBuffer().also { runtime.lifecycleInfo = it } },
                starter.startMutex, requestQueue, starter.lifecycleManager, starter.appVisibilitySource, starter.scope)
        }
        return internalGateEngine
    }
}
