package roots

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/**
 * One window root: its view, its area on screen and a copy of its window layout params.
 */
data class RootData(
    val view: View,
    val frame: Rect,
    val layoutParams: WindowManager.LayoutParams
)
