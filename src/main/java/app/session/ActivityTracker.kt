/*
 * Records, per activity identity hash, whether each activity is visible, and holds the latest
 * reported activity only weakly so tracking does not keep it alive.
 */
package app.session

import android.app.Activity
import java.lang.ref.WeakReference

class ActivityTracker {
    var currentActivity: WeakReference<Activity>? = null
    val activities: MutableSet<Int> = LinkedHashSet()
    val visibility: MutableMap<Int, Boolean> = LinkedHashMap()

    fun setActivityVisible(activity: Activity, isVisible: Boolean) {
        this.visibility[System.identityHashCode(activity)] = isVisible
        this.currentActivity = WeakReference(activity)
    }
}
