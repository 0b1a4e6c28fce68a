package app.capture

import android.graphics.Rect
import android.view.Surface
import android.view.View
import android.view.Window

/**
 * What PixelCopy reads from, with the screen area it covers.
 */
sealed class PixelCopySource {
    abstract val bounds: Rect

    data class SurfaceSource(val surface: Surface, override val bounds: Rect) : PixelCopySource()

    data class WindowSource(val window: Window, override val bounds: Rect) : PixelCopySource()

    data class ViewSource(val view: View, override val bounds: Rect) : PixelCopySource()
}
