package app.session

/**
 * Provides the [RecordingStopHandler] held lazily by the runtime.
 */
object UxConfigProvider : () -> RecordingStopHandler {
    /**
     * Resolves ServiceContainer.instance and its configHolder value on every call; nothing is
     * cached.
     */
    override fun invoke(): RecordingStopHandler {
        return ServiceContainer.instance.configHolder.value
    }
}
