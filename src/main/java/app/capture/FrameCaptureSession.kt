/*
 * Lends bitmaps from a BandBitmapPool capped at maxSizeBytes: resolveFrame takes one that matches
 * the requirements, and bitmapCallback hands it back to the pool. The pool receives component
 * callbacks through the application context from construction until release clears it.
 */
package app.capture

import android.content.Context
import android.graphics.Bitmap

class FrameCaptureSession(
    maxSizeBytes: Long,
    private val telemetry: CaptureReporter,
    context: Context?
) {
    private val bandCache = BandBitmapPool(maxSizeBytes, telemetry, 3)
    /**
     * When context is null, no callbacks are registered or unregistered.
     */
    private val context = context?.applicationContext

    val bitmapCallback: (Bitmap) -> Unit = { bitmap ->
        bandCache.putBitmap(bitmap)
    }

    init {
        this.context?.registerComponentCallbacks(bandCache)
    }

    suspend fun resolveFrame(requirements: ResourceRequirements): Bitmap {
        return bandCache.getBitmap(
            width = requirements.width,
            height = requirements.height,
            config = requirements.config
        )
    }

    fun release() {
        context?.unregisterComponentCallbacks(bandCache)
        bandCache.clearCache()
    }
}
