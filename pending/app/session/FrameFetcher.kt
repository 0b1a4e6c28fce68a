package app.session

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Captures the next frame on [dispatcher] and counts the calls that produce no frame.
 */
class FrameFetcher(
    private val bitmapProducer: BitmapFrameProducer,
    private val transformationPipeline: FrameTransformPipeline,
    config: FramePipelineConfig,
    private val telemetry: EncodingTelemetry,
) {

    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mutex = Mutex()

    suspend fun nextFrame(): FramePacket? {
        // Capture runs on the Default dispatcher, and the same mutex is passed to every call made
        // through this fetcher.
        val captured = withContext(dispatcher) {
            captureNextFrame(
                bitmapProducer = bitmapProducer,
                pipeline = transformationPipeline,
                mutex = mutex,
                telemetry = telemetry,
            )
        }
        // A null capture counts as a no-frame call. The logged total is read separately, so it may
        // already include increments from other callers.
        if (captured == null) {
            telemetry.totalNoFrame.incrementAndGet()
            Log.d("EncodingTelemetry", "recordCadenceNoFrame: totalNoFrame=" + telemetry.totalNoFrame.get())
        }
        return captured
    }
}
