package app.session

import android.os.SystemClock

/**
 * Hands a captured frame on to the encoder. A frame older than [FramePipelineConfig.maxAgeMs]
 * is dropped (its bitmap goes back to the pool) and counted as skipped; any other frame is
 * stamped with its processing time.
 */
internal class FrameTransformer(
    private val config: FramePipelineConfig,
    private val encoderTelemetry: EncodingTelemetry,
) {
    fun transform(frame: FramePacket): FramePacket? {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        if ((nowNs - frame.monotonicCaptureNs) / 1_000_000 > config.maxAgeMs) {
            frame.bitmap?.let { bitmap -> frame.returnToPool?.invoke(bitmap) }
            encoderTelemetry.recordCaptureSkipped(frame.frameId, "stale")
            return null
        }
        return frame.copy(processingTimestampNs = nowNs)
    }
}
