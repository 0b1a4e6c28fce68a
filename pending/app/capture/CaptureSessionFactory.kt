package app.capture

import sdk.OcclusionSdk

abstract class CaptureSessionFactory {
    companion object {
        fun create(
            telemetry: TelemetryReporter,
            config: SessionConfig
        ): CaptureSession {
            // Every dependency except telemetry and config comes from the object returned by this
            // holder.
            val repo = OcclusionSdk.SdkHolder.instance()
            return CaptureSession(
                occlusionRepo = repo.composeOcclusionRepository,
                screenshotState = repo.screenshotStateHolder,
                rulesRepo = repo.occlusionRulesRepository,
                aiTextEngine = repo.aiTextEngine,
                blurEngine = repo.blurEngine,
                telemetry = telemetry,
                config = config,
                calibrationLoader = FrameLockResolver.create(telemetry)
            )
        }
    }
}
