/*
 * Holds one captured frame's bitmap together with its capture timing, rotation, orientation,
 * screen context, capture state and capture method. The secondary constructor takes the captured
 * screen name from screenContext.primaryScreen.name, so it must be called with a context whose
 * primary screen is already known, and it leaves the processing and encoding timestamps null. When
 * returnToPool is set, it is a callback that takes a Bitmap. The companion keeps counters shared
 * by all instances.
 */
package app.session

import android.graphics.Bitmap

import java.util.concurrent.atomic.AtomicLong

/**
 * A captured frame together with its capture metadata.
 */
data class FramePacket(
    val frameId: Long,
    val bitmap: Bitmap?,
    val rotation: Int,
    val orientation: Int,
    val monotonicCaptureNs: Long,
    val wallClockMs: Long,  // Wall clock timestamp
    val captureTimeRelativeMs: Long,
    val screenContext: ScreenContext2,
    val capturedScreenName: String,  // Name of the screen when frame was captured
    val state: CaptureState,
    val processingTimestampNs: Long?,
    val encodingTimestampNs: Long?,
    val captureMethod: String,
    val captureDurationMs: Long,
    val returnToPool: ((Bitmap) -> Unit)?,
    val occlusionContext: OcclusionContext? = null,
    val occlusionConfirmed: Boolean = false
) {
    /**
     * Takes the captured screen name from [screenContext]; processing and encoding timestamps start unset.
     */
    constructor(
        frameId: Long,
        bitmap: Bitmap?,
        rotation: Int,
        orientation: Int,
        monotonicCaptureNs: Long,
        wallClockMs: Long,
        captureTimeRelativeMs: Long,
        screenContext: ScreenContext2,
        state: CaptureState,
        captureMethod: String,
        captureDurationMs: Long,
        returnToPool: ((Bitmap) -> Unit)?,
        occlusionContext: OcclusionContext? = null,
        occlusionConfirmed: Boolean = false
    ) : this(
        frameId,
        bitmap,
        rotation,
        orientation,
        monotonicCaptureNs,
        wallClockMs,
        captureTimeRelativeMs,
        screenContext,
        screenContext.primaryScreen.name,
        state,
        processingTimestampNs = null,
        encodingTimestampNs = null,
        captureMethod,
        captureDurationMs,
        returnToPool,
        occlusionContext,
        occlusionConfirmed
    )
    companion object {
        // Private counter starting at zero; AtomicLong lets several threads increment it without a
        // lock.
        private val nextFrameId = AtomicLong(0)
        // Public counter, also starting at zero and shared across the process through the
        // companion.
        val nextCaptureId = AtomicLong(0)

        // Exposes NoOpBitmapConsumer under the name defaultPool.
        val defaultPool = NoOpBitmapConsumer
    }
}
