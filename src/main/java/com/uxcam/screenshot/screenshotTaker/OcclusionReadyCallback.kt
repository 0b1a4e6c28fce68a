package com.uxcam.screenshot.screenshotTaker

/**
 * Receives the occlusion rects that a cross-platform layer reports for the current frame.
 */
interface OcclusionReadyCallback {
    fun onRectsReady(rects: List<Any?>)
}
