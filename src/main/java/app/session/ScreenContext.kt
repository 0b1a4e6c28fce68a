package app.session

import android.app.Activity
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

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
        fragmentManager = if (withFragments && activity is FragmentActivity) {
            activity.supportFragmentManager
        } else {
            null
        }
    }

    companion object {
        /** One worker for screen data work off the main thread; its thread starts on first use. */
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /** Where window touches go: the gesture detectors, set by GestureRegistrar once it has them. */
        @Volatile
        var touchListener: ((MotionEvent) -> Unit)? = null

        /** At session cleanup: window touches stop reaching the gesture detectors until they register again. */
        @JvmStatic
        fun onStopTask() {
            touchListener = null
        }

        /** Hands a window's touch event on to the gesture detectors (WindowCallbackWrapper). */
        @JvmStatic
        fun recordTouch(event: MotionEvent) {
            touchListener?.invoke(event)
        }
    }
}
