package app.capture

import capture.FailureCause

/**
 * Defaults describe an outcome with no rects, no failure and no cover.
 */
data class WebViewFrameLockOutcome(
    val rects: List<WebViewProjectedRect> = emptyList(),
    val failure: FailureCause? = null,
    val coverRects: List<WebViewProjectedRect> = emptyList(),
    val coverWholeFrame: Boolean = false,
    val stretchedRects: Int = 0,
)
