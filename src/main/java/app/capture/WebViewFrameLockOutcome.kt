/*
 * Carries one frame-lock result; every field has an empty default, so a bare instance reports no
 * rects and no failure.
 */
package app.capture

import android.graphics.Rect
import capture.ComposeGroup
import capture.FailureCause

data class WebViewFrameLockOutcome(
    val rects: List<ComposeGroup> = emptyList(),
    val failure: FailureCause? = null,
    val coverRects: List<Rect> = emptyList(),
    val coverWholeFrame: Boolean = false,
    val stretchedRects: Int = 0,
)
