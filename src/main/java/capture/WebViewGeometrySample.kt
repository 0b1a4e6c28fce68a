package capture

import android.graphics.Rect
import app.overscroll.StretchWindowLatch

/**
 * Intermediate result returned by [sampleWebViews] before agent rects are merged.
 *
 * @property webViewId [System.identityHashCode] of the WebView view instance.
 * @property screenRect Current on-screen bounding rectangle.
 * @property scrollX Current horizontal WebView scroll position.
 * @property scrollY Current vertical WebView scroll position.
 * @property stretchWindow Optional stretch latch result.
 */
internal data class WebViewGeometrySample(
    val webViewId: Int,
    val screenRect: Rect,
    val scrollX: Int,
    val scrollY: Int,
    val stretchWindow: StretchWindowLatch? = null,
)
