package app.capture

import android.graphics.RectF
import app.overscroll.StretchWindowLatch
import app.privacy.ViewDetectionMode

/** Occlusion rect of a view in window and screen coordinates. */
data class OcclusionRectSnapshot(
    val viewId: Int,
    val windowRect: RectF,
    val screenRect: RectF,
    val source: ViewDetectionMode,
    val viewClassName: String,
    val stretchWindows: List<StretchWindowLatch> = emptyList()
)
