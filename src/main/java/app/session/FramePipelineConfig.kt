package app.session

import android.graphics.Bitmap

/**
 * Configuration for the frame pipeline.
 *
 * @param maxQueueSize        Maximum number of frames held in the queue at once.
 * @param maxAgeMs            Maximum age in ms of a frame before it is discarded.
 * @param contextWaitBudgetMs Maximum ms to spend waiting for missing context per frame.
 * @param bufferScalePercent  Scale applied to the frame dimensions for the capture buffer.
 * @param bufferFormat        Bitmap pixel format of the capture buffer.
 * @param width               Recording width in pixels.
 * @param height              Recording height in pixels.
 * @param frameRate           Target frame rate.
 * @param enableInPlaceOcclusion   When true, occlusion is applied in place on the captured frame.
 * @param enableBlackFramesOnPause When true, black frames are recorded while paused.
 * @param shutdownDrainTimeoutMs   Max ms to wait on shutdown for the queue to drain.
 * @param shutdownCaptureTimeoutMs Max ms to wait on shutdown for the final capture.
 */
data class FramePipelineConfig(
    val maxQueueSize: Int = 3,
    val maxAgeMs: Long,
    val contextWaitBudgetMs: Long = 40L,
    val bufferScalePercent: Int = 75,              // e.g. 75 → 768×432 from 1024×576
    val bufferFormat: Bitmap.Config,
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val enableInPlaceOcclusion: Boolean = true,
    val enableBlackFramesOnPause: Boolean = true,
    val shutdownDrainTimeoutMs: Long = 1000L,
    val shutdownCaptureTimeoutMs: Long = 500L
)
