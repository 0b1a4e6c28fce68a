package app.session

import android.app.Activity

/** Told by ProcessVisibilityTracker about each activity's create, start and resume. */
internal interface ActivityObserver {
    fun onCreated(activity: Activity)
    fun onStarted(activity: Activity)
    fun onResumed(activity: Activity)
}

/**
 * Feeds the app-start tracker: the first activity created marks the launch start (unless the
 * launch provider already did), the first resumed activity records the start metrics.
 */
internal class AppStartObserver(val tracker: AppStartTracker) : ActivityObserver {
    override fun onCreated(activity: Activity) = ActivityObserverStart(activity).invoke(this)

    override fun onStarted(activity: Activity) = Unit

    override fun onResumed(activity: Activity) = tracker.trackActivity(activity)
}
