package com.uxcam.screenshot.screenshotTaker

/**
 * Where a cross-platform layer registers its occlusion rect listener; without one, captures ask
 * for no rects.
 */
class CrossPlatformDelegate {
    var listener: OcclusionRectRequestListener? = null
}
