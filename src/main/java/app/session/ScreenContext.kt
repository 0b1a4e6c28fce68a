package app.session

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference

/** The current activity's screen data as SessionPropertyStore holds it. */
class ScreenContext {
    @Volatile
    var activity: WeakReference<Activity>? = null

    @Volatile
    var activityName: String? = null

    @Volatile
    var fragmentManager: FragmentManager? = null

    /** Takes [activity] as the current one; with [withFragments] also its fragment manager, if it has one. */
    fun attachActivity(activity: Activity, withFragments: Boolean) {
        this.activity = WeakReference(activity)
        activityName = activity.javaClass.simpleName
        if (withFragments && activity is FragmentActivity) {
            fragmentManager = activity.supportFragmentManager
        }
    }
}
