/*
 * Turns a video session config into frame pipeline settings: RGB_565 buffers, the session's width
 * and height, and a frame rate of at least 1.
 */
package app.session

import android.graphics.Bitmap

internal object ScreenshotConfigFactory {

    fun create(sessionConfig: VideoSessionConfig): FramePipelineConfig {
        val targetFps = sessionConfig.frameRate.toInt().coerceAtLeast(1).coerceAtLeast(1)
        val fpsDelayMs = if (targetFps > 0) (1000L / targetFps) else null
        // maxAgeMs is twice the frame interval, clamped to the range 150 to 5000 ms. For example,
        // 10 fps gives 100 then 200 ms, 30 fps gives 33 then 66, raised to 150 ms, and 1 fps gives
        // 1000 then 2000 ms.
        val perFrameTimeoutBudgetMs = (fpsDelayMs ?: runCatching {
            ServiceContainer.getInstance().captureLimits.frameTimeoutMs
        }.getOrElse { 0 }.toLong())
            .let { if (it > 0) it else 1000L }
            .times(2)
            .coerceIn(150L, 5_000L)

        return FramePipelineConfig(
            maxAgeMs = perFrameTimeoutBudgetMs,
            bufferFormat = Bitmap.Config.RGB_565,
            width = sessionConfig.width,
            height = sessionConfig.height,
            frameRate = targetFps,
        )
    }
}
