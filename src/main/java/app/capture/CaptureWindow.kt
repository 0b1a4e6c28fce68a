/*
 * Pairs a root with an optional surface and its content rect.
 */
package app.capture

import android.graphics.Rect
import android.view.Surface
import roots.RootData

data class CaptureWindow(
    val rootData: RootData,
    val surface: Surface? = null,
    val surfaceContentRect: Rect? = null
)
