package app.session

/**
 * Builds a VerificationRepository2 from SessionUploadExecutor's fields.
 */
internal class StoreProvider(private val executor: SessionUploadExecutor) : () -> VerificationRepository2 {
    // Captures the executor itself rather than individual field values.

    override fun invoke(): VerificationRepository2 {
        // Builds a new repository on every call from the executor's current fields; missing
        // environment provider falls back to a default EnvironmentResolver.
        return VerificationRepository2(
            executor.context,
            executor.configProvider.getConfigHolder(),
            executor.configProvider.getPrivacySettings() ?: DefaultEnvironmentProvider(),
            verificationCache = executor.networkClient,
            contextBuilder = executor.storageClient
        )
    }
}
