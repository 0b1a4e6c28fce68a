/*
 * Pairs a copy source and an optional source rectangle with the destination bitmap.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.Rect

data class PixelCopyRequest(
    val source: PixelCopySource,
    val sourceRect: Rect?,
    val destination: Bitmap
)
