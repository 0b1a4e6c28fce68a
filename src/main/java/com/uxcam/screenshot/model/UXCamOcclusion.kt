package com.uxcam.screenshot.model

/**
 * A screen occlusion set by the app or the dashboard. With screens null or empty it applies to every
 * screen; otherwise only to those screens, or to all but those when excludeMentionedScreens is set.
 */
interface UXCamOcclusion {
    val isWithoutGesture: Boolean
    val screens: List<String>?
    val excludeMentionedScreens: Boolean
}
