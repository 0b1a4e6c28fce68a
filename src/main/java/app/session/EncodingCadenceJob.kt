/*
 * Captures one frame and converts it to a packet, holding the fetcher's mutex for the whole
 * sequence so runs through it don't overlap.
 */
package app.session

import android.util.Log
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class EncodingCadenceJob(
    private val fetcher: FrameFetcher,
) {
    suspend fun run(): FramePacket? {
        fetcher.mutex.withLock {
            // Capture runs in the bitmap producer's scope context; a null frame increments the
            // bytesWritten counter, logs its total and returns null.
            val frame = withContext(fetcher.bitmapProducer.scope.coroutineContext) {
                fetcher.bitmapProducer.captureFrame()
            }
            if (frame == null) {
                fetcher.telemetry.bytesWritten.incrementAndGet()
                Log.d(
                    "EncodingTelemetry",
                    "recordCadenceNoFrame: totalNoFrame=${fetcher.telemetry.bytesWritten.get()}",
                )
                return null
            }
            return fetcher.transformationPipeline.transform(frame)
        }
    }
}
