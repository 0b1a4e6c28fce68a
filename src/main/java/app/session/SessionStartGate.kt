package app.session

import android.app.Activity

/**
 * Determines whether a requested session start may proceed, based on lifecycle state,
 * epoch validity, and submission mode.
 */
internal class SessionStartGate(private val sessionRepository: SessionPropertyStore) {

    /**
     * Checks run in a fixed order and the first failing one sets the reason; an AllowResult
     * without a reason lets the start proceed.
     */
    fun evaluateStart(
        activity: Activity,
        request: ScreenTagRequest,
        tracker: ActivityTracker
    ): AllowResult {
        // Require session to be initialized first
        if (!sessionRepository.initialized.get()) {
            return AllowResult(reason = TagStatus.SESSION_INACTIVE)
        }
        // When an epoch is set, the request must carry the same one
        val lifecycleManager = LifecycleManager.instance
        // With no lifecycle manager the epoch counts as 0, which turns the epoch check off.
        val currentEpoch = if (lifecycleManager != null) lifecycleManager.epoch.get() else 0L
        if (currentEpoch > 0 && request.epoch != currentEpoch) {
            return AllowResult(reason = TagStatus.SESSION_EPOCH_MISMATCH)
        }
        // Manual mode bypasses activity/focus checks
        if (request.mode == SubmissionMode.MANUAL) {
            return AllowResult()
        }
        // Activity must be resumed for auto modes
        val activityId = System.identityHashCode(activity)
        if (!tracker.activities.contains(activityId)) {
            return AllowResult(reason = TagStatus.ACTIVITY_NOT_RESUMED)
        }
        // In AUTO mode with at most one resumed activity, focus is not checked
        if (request.mode == SubmissionMode.AUTO && tracker.activities.size <= 1) {
            return AllowResult()
        }
        // The activity must be marked as focused or currently have window focus
        val windowFocus = tracker.visibility[activityId] == true || try {
            activity.hasWindowFocus()
        } catch (e: Exception) {
            false
        }
        return if (windowFocus) AllowResult() else AllowResult(reason = TagStatus.NO_WINDOW_FOCUS)
    }
}
