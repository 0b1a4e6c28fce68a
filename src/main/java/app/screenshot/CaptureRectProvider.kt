package app.screenshot

import android.graphics.Rect
import android.os.Build
import android.view.WindowInsets
import android.webkit.WebView
import app.capture.CaptureRequest
import app.capture.FeatureFlags
import capture.collectWebViews

/**
 * Areas of a capture request's activity window that the renderer covers on top of the view rules,
 * in window coordinates. Read on the main thread.
 */
class CaptureRectProvider {
    /** The soft keyboard's area at the bottom of the window; nothing while it is hidden or keyboard_overlay_insets is off. */
    fun keyboardRects(request: CaptureRequest): List<Rect> {
        if (!FeatureFlags.isEnabled("keyboard_overlay_insets")) return emptyList()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val decor = request.activity.window.peekDecorView() ?: return emptyList()
        val insets = decor.rootWindowInsets ?: return emptyList()
        if (!insets.isVisible(WindowInsets.Type.ime())) return emptyList()
        val bottom = insets.getInsets(WindowInsets.Type.ime()).bottom
        if (bottom <= 0 || decor.width <= 0) return emptyList()
        return listOf(Rect(0, decor.height - bottom, decor.width, decor.height))
    }

    /** The bounds of every shown WebView in the activity window. */
    fun webViewRects(request: CaptureRequest): List<Rect> {
        val decor = request.activity.window.peekDecorView() ?: return emptyList()
        val webViews = ArrayList<WebView>()
        collectWebViews(decor, webViews)
        val location = IntArray(2)
        return webViews.filter { it.isShown && it.width > 0 && it.height > 0 }.map {
            it.getLocationInWindow(location)
            Rect(location[0], location[1], location[0] + it.width, location[1] + it.height)
        }
    }
}
