package app.session

import app.screenshot.ScreenshotModule

/**
 * The container's SDK settings that gestures read: whether screen actions are collected, whether
 * capture takes every window of the activity (the improved screen capture a start's config sets)
 * or only its own, and the gesture filter (a gesture on an occluded view is dropped only while
 * restrictGestures is on and the rate is negative).
 */
class SdkSettings {
    @Volatile @JvmField var screenActionsEnabled: Boolean = false
    val captureMode: Boolean
        get() = ScreenshotModule.getInstance().screenCaptureSettings().isImprovedScreenCaptureEnabled
    @Volatile @JvmField var rate: Float = 0f
    @Volatile @JvmField var restrictGestures: Boolean = false
}
