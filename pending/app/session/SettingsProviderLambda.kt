package app.session

internal class SettingsProviderLambda(private val settings: SessionUploadExecutor) : () -> VerificationCache {
    override fun invoke(): VerificationCache {
        // Builds a new VerificationCache from the settings context on every call.
        return VerificationCache(settings.context)
    }
}
