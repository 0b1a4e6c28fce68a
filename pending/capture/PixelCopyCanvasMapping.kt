package capture

import android.graphics.RectF
import mh.f_2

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
        val left = f_2.l((screenRect.left - offsetX) * scaleX, 0f, canvasWidth)
        val top = f_2.l((screenRect.top - offsetY) * scaleY, 0f, canvasHeight)
        val right = f_2.l((screenRect.right - offsetX) * scaleX, 0f, canvasWidth)
        val bottom = f_2.l((screenRect.bottom - offsetY) * scaleY, 0f, canvasHeight)
        // Right and bottom never fall below left and top, so a negative scale gives an empty rect
        // rather than an inverted one.
        return RectF(left, top, if (right < left) left else right, if (bottom < top) top else bottom)
    }
}
