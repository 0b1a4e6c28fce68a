package app.blur

import android.content.Context
import android.graphics.Bitmap
import app.capture.OcclusionConfig

/**
 * Blurs a bitmap in place for the occlusion renderer.
 */
interface BlurEngine {
    fun blur(context: Context, bitmap: Bitmap, radius: Float, config: OcclusionConfig): BlurResult
}
