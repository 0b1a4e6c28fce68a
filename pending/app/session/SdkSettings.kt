package app.session

/**
 * The container's SDK settings that gestures read: whether screen actions are collected, whether
 * capture takes every window of the activity (improved capture) or only its own, and the gesture
 * filter (a gesture on an occluded view is dropped only while restrictGestures is on and the rate
 * is negative).
 */
class SdkSettings {
    @Volatile @JvmField var screenActionsEnabled: Boolean = false
    @Volatile @JvmField var captureMode: Boolean = false
    @Volatile @JvmField var rate: Float = 0f
    @Volatile @JvmField var restrictGestures: Boolean = false
}
