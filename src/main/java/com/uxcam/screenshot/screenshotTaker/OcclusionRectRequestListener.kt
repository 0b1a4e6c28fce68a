package com.uxcam.screenshot.screenshotTaker

/**
 * Set by a cross-platform layer: asked for its occlusion rects before a frame is captured, it
 * answers through the callback.
 */
interface OcclusionRectRequestListener {
    fun requestOcclusionRects(callback: OcclusionReadyCallback)
}
