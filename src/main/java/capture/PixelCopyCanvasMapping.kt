package capture

import android.graphics.RectF

/**
 * Maps screen rectangles into canvas coordinates.
 *
 * [offsetX] / [offsetY] are subtracted from the screen coordinates, the result is
 * multiplied by [scaleX] / [scaleY] per axis, and each edge is clamped to
 * [canvasWidth] / [canvasHeight].
 */
internal data class PixelCopyCanvasMapping(
    val scaleX: Float,
    val scaleY: Float,
    val offsetX: Float,
    val offsetY: Float,
    val canvasWidth: Float,
    val canvasHeight: Float,
) {
    /**
     * Example: with scaleX 2 and offsetX 10, a screen left of 15 gives a canvas left of (15 − 10)
     * × 2 = 10.
     */
    fun toCanvasRect(screenRect: RectF): RectF {
        val left = ((screenRect.left - offsetX) * scaleX).coerceIn(0f, canvasWidth)
        val top = ((screenRect.top - offsetY) * scaleY).coerceIn(0f, canvasHeight)
        val right = ((screenRect.right - offsetX) * scaleX).coerceIn(0f, canvasWidth)
        val bottom = ((screenRect.bottom - offsetY) * scaleY).coerceIn(0f, canvasHeight)
        // Right and bottom never fall below left and top, so a negative scale gives an empty rect
        // rather than an inverted one.
        return RectF(left, top, if (right < left) left else right, if (bottom < top) top else bottom)
    }
}
