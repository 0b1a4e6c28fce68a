package screenshot

import android.graphics.Rect

/**
 * Screenshot-side state shared by the capture renderer and the session: rects waiting to be
 * covered on the next frame, the last seen orientation, and which window-manager reader finds
 * the window roots.
 */
class ScreenshotStateHolder {
    @Volatile
    private var pendingRects: List<Rect>? = null

    @Volatile
    var isPending = false
        private set

    @Volatile
    private var orientation = 0

    @Volatile
    var isOrientationLocked = false

    /** True: window roots are read from WindowManagerGlobal's fields rather than the inspector. */
    @Volatile
    var usesWindowManagerGlobal = true

    fun pendingRects(): List<Rect>? = pendingRects

    fun clearPendingRects() {
        pendingRects = null
    }

    fun setPending(pending: Boolean) {
        isPending = pending
    }

    fun currentOrientation(): Int = orientation

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }
}
