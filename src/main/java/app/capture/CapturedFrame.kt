/*
 * Wraps a captured bitmap with the data taken alongside it; recycle hands the bitmap and the
 * optional returnToPool callback to recycleBitmap.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * A captured bitmap together with its metadata and occlusion data.
 */
data class CapturedFrame(
    var bitmap: Bitmap,
    val timestamp: Long = System.currentTimeMillis(),
    val metadata: FrameMetadata = FrameMetadata(),
    val crossPlatformOcclusionRects: List<RectF> = emptyList(),
    val occlusionSnapshot: OcclusionSnapshot? = null,
    val returnToPool: ((Bitmap) -> Unit)? = null
) {
    /**
     * Because bitmap is a var, this releases whichever bitmap is assigned at call time.
     */
    fun recycle() {
        bitmap.recycleBitmap(returnToPool)
    }
}
