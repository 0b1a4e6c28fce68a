/*
 * Hooks each resumed activity into session tracking. It records the activity in a weak list and
 * gives the session a new screen context bound to it. It lets the screen capturer release tags
 * queued while no activity or focus was available, wraps the window callback, and registers
 * fragment callbacks per fragment manager. attachDone then forwards the resume to the listener,
 * clears a pause set for another app and resets the recording flag. Every step catches and logs
 * its own failures, and logging runs only when verbose and debug output are both on.
 */
package app.session

import android.app.Activity
import android.view.Window
import androidx.fragment.app.FragmentActivity
import com.uxcam.screenaction.log.Verbose
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

class ActivityLifecycleHandler(
    val sessionRepository: SessionPropertyStore,
    val fragmentUtils: FragmentTracker
) {

    /**
     * Weak references keep the list from holding activities alive, and returning on a match keeps
     * each activity in it at most once.
     */
    fun registerActivity(activity: Activity?) {
        sessionRepository.pendingEvents.forEach {
            if (it.get() == activity) {
                return
            }
        }
        activity?.let {
            sessionRepository.pendingEvents.add(WeakReference(activity))
        }

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "added :" + activity!!.javaClass.simpleName,
                    Verbose.LogLevel.DEBUG,
                    Verbose.LogTag.DEFAULT
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun onActivityResumed(activity: Activity) {
        try {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Executing activity-dependent tasks",
                        Verbose.LogLevel.DEBUG,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            registerActivity(activity)
            // The context set here is read back on the next line and used as the touch interceptor
            // in finishActivity, so this order matters.
            sessionRepository.setActivity(ScreenContext())

            sessionRepository.activity?.attachActivity(activity, true)

            try {
                val coordinator = ServiceContainer.getInstance().getScreenCapturer()
                // Focus is read once and reused, so visibility and focus-deferred draining see the
                // same value.
                val hasFocus = ScreenTaggingCoordinator.hasWindowFocus(activity)
                // Visibility is updated under the capturer's main lock, and both drains run after
                // the lock is released.
                coordinator.mainLock.withLock {
                    coordinator.activityTracker.setActivityVisible(activity, hasFocus)
                }
                if (hasFocus) coordinator.drainFocusDeferredTags(activity)
                // Tags queued without an activity are drained on every resume, focused or not; a
                // failure here is only logged, so finishActivity still runs.
                coordinator.drainActivitylessTags(activity, true)
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Error in coordinator.onActivityAvailable: " + e.message,
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }

            finishActivity(activity)

        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to execute activity-dependent tasks: " + e.message,
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }

        }
    }

    private fun finishActivity(activity: Activity) {


        // Gesture detectors are set up first, whether or not a touch interceptor exists.
        initGestureDetectors(activity)

        val window: Window = activity.window
        val originalCallback = window.callback
        val touchInterceptor = sessionRepository.activity
        // Without a screen context the window callback is left as it is.
        if (touchInterceptor != null) {
            val coordinator = ServiceContainer.getInstance().getScreenCapturer()
            // Unwrapping an existing wrapper makes repeated resumes replace it instead of nesting
            // wrappers around wrappers.
            val newCallback = if (originalCallback is WindowCallbackWrapper) {
                val innerCallback = originalCallback.wrappedCallback
                WindowCallbackWrapper(innerCallback, touchInterceptor, activity, coordinator)
            } else {
                WindowCallbackWrapper(originalCallback, touchInterceptor, activity, coordinator)
            }
            window.callback = newCallback
        }

        try {
            if (activity is FragmentActivity) {
                try {
                    // Probes for the AndroidX Fragment class; if it is absent, fragment tracking
                    // is skipped but attachDone still runs.
                    Class.forName("androidx.fragment.app.Fragment")
                } catch (e: ClassNotFoundException) {
                    attachDone(activity)
                    return
                }
                val fragmentManager = activity.supportFragmentManager
                // Callbacks are registered only when add returns true, which for a set means the
                // manager was not tracked yet.
                if (fragmentUtils.trackedFragments.add(fragmentManager)) {
                    val runtime = ServiceContainer.getInstance()
                    // One FragmentScreenCallbacks instance is created lazily in the container and
                    // shared by all later fragment managers.
                    if (runtime.fragmentDataBuilder2 == null) {
                        runtime.fragmentDataBuilder2 = FragmentScreenCallbacks(runtime.getConfigHolder(), runtime.getCaptureController())
                    }
                    val tracker = runtime.fragmentDataBuilder2!!
                    // Passing true also delivers callbacks for fragments in nested child fragment
                    // managers.
                    fragmentManager.registerFragmentLifecycleCallbacks(tracker, true)
                    FragmentTracker.trackFragments(fragmentManager)
                }
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to attach fragment: " + e.message,
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
        // Runs whether fragment setup succeeded or failed with a logged exception.
        attachDone(activity)
    }

    /**
     * The resume is forwarded only when lifecycleCallbacks is an ActivityLifecycleListener; a
     * pause recorded for another app is cleared by dispatching ClearPause, and recording is reset
     * to false.
     */
    private fun attachDone(activity: Activity) {
        (sessionRepository.lifecycleCallbacks as? ActivityLifecycleListener)?.let { listener ->
            ActivityTracker2.onActivityResumed(listener, activity)
        }
        ServiceContainer.getInstance().getLifecycleManager().let { lifecycleManager ->
            if (lifecycleManager.publicSnapshot.value.timingSnapshot.pausedForAnotherApp)
                lifecycleManager.dispatchCommand(ConfigCommand.ClearPause.INSTANCE)
        }
        sessionRepository.recording = false
    }



    companion object {
        @JvmStatic
        fun initGestureDetectors(activity: Activity) {
            try {
                (ServiceContainer.getInstance().getGestureTracker() as ScreenActionTracker).registerGestureDetectors(activity)
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Gesture detectors initialized for " + activity.javaClass.simpleName,
                            Verbose.LogLevel.DEBUG,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to initialize gesture detectors: " + e.message,
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
        }
    }

}
