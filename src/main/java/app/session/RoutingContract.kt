package app.session

import android.app.Activity

/**
 * The screen tagging entry points: session start and reset, tag requests, and the activity and
 * window-focus events that deliver buffered tags.
 */
internal interface RoutingContract {
    fun startSession(epochMs: Long, sessionTimestampUs: Long, replaySessionId: String?)
    fun reset()
    fun tagScreen(
        activity: Activity?,
        mode: SubmissionMode,
        source: SubmissionSource,
        inferredName: String?,
        providedName: String?
    ): TagResult
    fun drainFocusDeferredTags(activity: Activity?)
    fun triggerAutoTag(activity: Activity, source: SubmissionSource)
    fun drainActivitylessTags(activity: Activity, visibleAutomaticOnly: Boolean)
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean)
    fun onActivityPostResumed(activity: Activity)
    fun onActivityResumed(activity: Activity)
    fun onActivityStopped(activity: Activity)
}
