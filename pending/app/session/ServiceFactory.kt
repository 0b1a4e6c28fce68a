package app.session

import app.session.FileNameProvider

internal class ServiceFactory(private val owner: SessionUploadExecutor) :
    () -> ContextBuilder {
    override fun invoke(): ContextBuilder {
        // The config provider is read on every invoke, so each builder sees the current provider.
        val provider = owner.configProvider.value
        // A new EnvironmentResolver is used when the provider has no networkInfo.
        val networkPool = provider.networkInfo ?: EnvironmentResolver()
        return ContextBuilder(
            owner.context,
            provider.timer,
            networkPool,
            FileNameProvider.getRootUrl(true),
            null
        )
    }
}
