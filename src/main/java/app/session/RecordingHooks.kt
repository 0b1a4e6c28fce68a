package app.session

import android.app.Activity

/** Run once with the activity in front when a recording starts (ActivityTracker2). */
internal object RecordingHooks {
    @JvmField
    @Volatile
    var onRecordingStarted: ((Activity) -> Unit)? = null
}
