package capture

import android.graphics.Rect
import android.graphics.RectF
import app.overscroll.StretchWindowLatch

/**
 * One WebView's band as sampled for a frame: where the WebView sat on screen and how far it was
 * scrolled, with the agent's document rects latched at sampling time. [rects], [seq],
 * [scaleFactor] and [visualScale] are null when the WebView had no agent push.
 */
data class BandInfo(
    val webViewId: Int,
    val screenRect: Rect,
    val scrollX: Int,
    val scrollY: Int,
    val rects: List<RectF>?,
    val capturedAtMs: Long,
    val seq: Int?,
    val scaleFactor: Float?,
    val visualScale: Float?,
    val stretchWindow: StretchWindowLatch?,
)
