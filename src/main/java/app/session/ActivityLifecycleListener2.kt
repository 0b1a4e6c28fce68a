/*
 * Receives activity lifecycle callbacks and passes each one to shared session, capture and
 * occlusion services. On creation it registers the activity with BackendSessionStore. For a
 * FragmentActivity it also attaches fragment lifecycle callbacks once per fragment manager, using
 * a single callbacks object kept on ServiceContainer. Resume goes to ActivityTracker2, and
 * post-resume and stop go to the screen capturer. Pause notifies the resume handler and prunes
 * pendingEvents, and destroy releases detached overlays.
 */
package app.session

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.session.BackendSessionStore
import occlusion.OcclusionManager
import com.uxcam.screenaction.log.Verbose

internal class ActivityLifecycleListener2(
    private val sessionRepository: SessionPropertyStore,
    private val fragmentUtils: FragmentTracker,
    private val fragmentScreenSource: FragmentScreenSource
) : ActivityLifecycleListener {
    /**
     * Starts true and is not changed in this class; the listener itself is handed to
     * ActivityTracker2.onActivityResumed.
     */
    var isFirstStart: Boolean = true
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        // Runs before the try, so every activity is registered, fragment-based or not, and an
        // exception here is not caught.
        BackendSessionStore.registerActivity(activity)

        try {
            if (activity is FragmentActivity) {
                // Skip when the AndroidX Fragment classes are not available
                try {
                    if (false) {
                        throw ClassNotFoundException()
                    }

                    val fragmentProbe = Fragment::class.java
                } catch (fragmentLoadError: ClassNotFoundException) {
                    return
                }

                val fragmentManager = activity.supportFragmentManager
                // add returns false for a manager already in the set, so a repeated create for it
                // does not register the callbacks twice.
                if (fragmentUtils.trackedFragments.add(fragmentManager)) {
                    val runtime = ServiceContainer.getInstance()
                    // Created lazily on first use and stored on the container, so every later
                    // activity reuses the same instance.
                    if (runtime.fragmentDataBuilder2 == null) {
                        runtime.fragmentDataBuilder2 = FragmentScreenCallbacks(runtime.getConfigHolder(), runtime.getCaptureController())
                    }
                    val gate = runtime.fragmentDataBuilder2!!

                    // Passing true makes the callbacks recursive, so fragments nested inside other
                    // fragments are reported too.
                    fragmentManager.registerFragmentLifecycleCallbacks(gate, true)
                    FragmentTracker.trackFragments(fragmentManager)
                }
            }
        } catch (fragmentError: Exception) {
            // Failures while attaching are printed and swallowed, so activity creation goes on
            // without fragment tracking.
            fragmentError.printStackTrace()
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Not wrapped in a try, so an exception here reaches the caller.
        ActivityTracker2.onActivityResumed(this, activity)
    }

    override fun onActivityPostResumed(activity: Activity) {
        try {
            // Errors from getting or calling the capturer are logged only when both verbose and
            // debug are enabled; otherwise they are dropped.
            val coordinator = ServiceContainer.getInstance().getScreenCapturer()
            coordinator.onActivityPostResumed(activity)
        } catch (coordinatorError: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Error in coordinator.onActivityPostResumed: ${coordinatorError.message}", Verbose.LogLevel.ERROR, tag)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            // Skipped when no resume handler is set; any Throwable is ignored so the pruning below
            // still runs.
            fragmentScreenSource.resumeHandler?.onPause(activity)
        } catch (_: Throwable) {
        }

        // Removing through the iterator lets entries be deleted during the loop. Cleared
        // references and those pointing at the paused activity go; for example, [A, cleared, B]
        // paused on A leaves [B].
        val iterator = sessionRepository.pendingEvents.iterator()
        while (iterator.hasNext()) {
            val ref = iterator.next()
            if (ref.get() == null || ref.get() == activity) {
                iterator.remove()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        try {
            val coordinator = ServiceContainer.getInstance().getScreenCapturer()
            coordinator.onActivityStopped(activity)
        } catch (coordinatorError: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Error in coordinator.onActivityStopped: ${coordinatorError.message}", Verbose.LogLevel.ERROR, tag)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        try {
            // When no controller is returned nothing is released; any exception is ignored.
            OcclusionManager.Companion.getInstance().getOrCreateOcclusionController()?.releaseDetachedOverlays()
        } catch (_: Exception) {
            // Cleanup errors are ignored
        }
    }
}
