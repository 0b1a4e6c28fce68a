/*
 * Builds an OcclusionRenderer by taking the shared repositories and engines from the
 * ScreenshotModule instance and adding the caller's telemetry and config; the abstract class
 * exposes only this companion factory.
 */
package app.capture

import app.screenshot.ScreenshotModule

internal abstract class CaptureSessionFactory {
    companion object {
        fun create(
            telemetry: CaptureReporter,
            config: OcclusionConfig
        ): OcclusionRenderer {
            val repo = ScreenshotModule.getInstance()
            // The WebView frame-lock resolver is created anew on each call from the given
            // telemetry, unlike the other collaborators, which come from the module.
            return OcclusionRenderer(
                sensitiveViewRegistry = repo.sensitiveViewRegistry,
                composeOcclusionRepository = repo.composeOcclusionRepository,
                screenshotStateHolder = repo.screenshotStateHolder,
                occlusionRulesRepository = repo.occlusionRulesRepository,
                aiTextEngine = repo.aiTextEngine,
                blurEngine = repo.blurEngine,
                telemetry = telemetry,
                config = config,
                webViewFrameLockResolver = FrameLockResolver.create(telemetry)
            )
        }
    }
}
