package app.session

import android.app.Activity
import android.content.Context

/**
 * Per-activity gesture hooks: sets up the gesture detectors and records orientation changes.
 */
internal interface ScreenActionTracker {
    fun checkOrientationChange(activity: Activity?)

    fun registerGestureDetectors(context: Context?)
}
