package app.session

import android.graphics.Rect
import android.view.WindowManager

/**
 * Data class holding a snapshot of root view parameters.
 */
internal data class RootParamsSnapshot(
    val root: Any,
    val layoutParams: WindowManager.LayoutParams,
    val surfaceInsets: Rect?
)
