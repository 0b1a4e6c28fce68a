package app.session

/**
 * Builds a VerificationRepository2 from SessionUploadExecutor's fields.
 */
class StoreProvider(private val executor: SessionUploadExecutor) : () -> VerificationRepository2 {
    // Captures the executor itself rather than individual field values.

    override fun invoke(): VerificationRepository2 {
        // Builds a new repository on every call from the executor's current fields; missing
        // network info falls back to a default EnvironmentResolver.
        return VerificationRepository2(
            executor.context,
            executor.configProvider.value.getTimer(),
            executor.configProvider.value.getNetworkInfo() ?: EnvironmentResolver(),
            executor.networkClient.value,
            executor.storageClient.value
        )
    }
}
