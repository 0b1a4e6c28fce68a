package app.session

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Captures the next frame on [dispatcher] and counts the calls that produce no frame.
 */
internal class FrameFetcher(
    val bitmapProducer: ScreenshotManager,
    val transformationPipeline: FrameTransformer,
    config: FramePipelineConfig,
    val telemetry: EncodingTelemetry,
) {

    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
    val mutex = Mutex()

    suspend fun nextFrame(): FramePacket? {
        // Capture runs on the Default dispatcher, and the same mutex is passed to every call made
        // through this fetcher.
        val captured = withContext(dispatcher) {
            EncodingCadenceJob(this@FrameFetcher).run()
        }
        // A null capture is counted and logged as a no-frame call by EncodingCadenceJob.
        return captured
    }
}
