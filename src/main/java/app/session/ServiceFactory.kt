package app.session

import app.session.FileNameProvider

internal class ServiceFactory(private val owner: SessionUploadExecutor) :
    () -> ContextBuilder {
    override fun invoke(): ContextBuilder {
        // The config provider is read on every invoke, so each builder sees the current provider.
        val provider = owner.configProvider
        // A new EnvironmentResolver is used when the provider has no environment provider.
        val networkPool = provider.getPrivacySettings() ?: DefaultEnvironmentProvider()
        return ContextBuilder(
            owner.context,
            provider.getConfigHolder(),
            networkPool,
            FileNameProvider.getRootPath(true),
            null
        )
    }
}
