package app.draw

import android.graphics.Rect

/**
 * The capture DrawGate has open: the draw generation it began in, the rects kept for it, the
 * tickets still out and whether a draw or cancel tore it.
 */
internal class CaptureSlot(
    val token: CaptureToken,
    val startGeneration: Long,
) {
    var tornByDraw: Boolean = false
    var attemptCount: Int = 0
    var rects: List<Rect>? = null
}
