package app.session

/**
 * Provides the [RecordingStopHandler] held lazily by the runtime.
 */
internal object UxConfigProvider : () -> RecordingStopHandler {
    /**
     * Resolves the container and its lazily built handler on every call; nothing is cached here.
     */
    override fun invoke(): RecordingStopHandler {
        return ServiceContainer.getInstance().deferredService.value
    }
}
