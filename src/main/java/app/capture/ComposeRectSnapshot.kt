package app.capture

import android.graphics.RectF
import android.view.View
import app.overscroll.StretchWindowLatch
import java.lang.ref.WeakReference

/**
 * Compose occlusion rect together with its identity.
 */
data class ComposeRectSnapshot(
    val identifier: Any,
    val windowRect: RectF,
    val parentX: Float,
    val parentY: Float,
    val isDialog: Boolean,
    val viewRef: WeakReference<View>?,
    val stretchWindows: List<StretchWindowLatch>
)
