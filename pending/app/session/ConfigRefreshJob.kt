package app.session

import kotlin.concurrent.withLock

/**
 * Reapplies the image settings of a session request to the screenshot controller,
 * then hands the request on to the state marker.
 */
class ConfigRefreshJob(
    private val uploadRequest: SessionRequest,
    private val configStore: TimedDelayer,
) {
    suspend fun run() {
        val app = ServiceContainer.getInstance()
        val controller = app.screenshotController()
        val videoConfig = uploadRequest.videoConfig

        val scrController = controller

        // Reading the current context, comparing settings and starting the controller all happen
        // under the controller's lock.
        scrController.lock.withLock {
            scrController.prepare()

            val newSettings: ImageConfig
            if (videoConfig != null) {
                newSettings = ImageConfigMapper.fromVideoConfig(videoConfig)
            } else {
                // With no video config and no current context, the block exits without starting
                // the controller.
                newSettings = scrController.pipeline.state.holder.currentContext.get()?.imageConfig
                    ?: return@withLock
            }

            val pipelineCtx = scrController.pipeline.state.holder.currentContext.get()
            val currentSettings = pipelineCtx?.imageConfig
            // A restart is needed when no settings are active or when they differ from the new
            // ones.
            val needsRestart = currentSettings == null || currentSettings != newSettings
            val pipelineCtx2 = scrController.pipeline.state.holder.currentContext.get()
            val wasNull = pipelineCtx2 == null
            val shouldStart = wasNull || needsRestart
            val telemetry = scrController.telemetry ?: Telemetry()
            scrController.start(telemetry, newSettings, shouldStart)
        }

        // This runs even when the locked block exited early. The cast throws if the marker is not
        // a DefaultStateMarker.
        val marker = configStore.stateMarker.value
        (marker as DefaultStateMarker).submit(uploadRequest)
    }
}
