package app.session

/**
 * Evaluated once. If the lookup throws, null is cached for the life of the process.
 */
internal val sessionStopper: SessionStopper? by lazy {
    runCatching {
        ServiceContainer.getInstance().getLifecycleHandler().recordingPipeline
    }.getOrNull()
}

/**
 * Same as above: a failed lookup stays null permanently.
 */
internal val uploadManager: UploadManager? by lazy {
    try {
        UploadManager.getInstance()
    } catch (e: Exception) {
        null
    }
}
