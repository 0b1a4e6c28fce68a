/*
 * Runs the session's work on each activity resume. It registers the activity with
 * BackendSessionStore, updates the session store's existing screen context, applies decor
 * occlusion, advances a shared draw position and hooks a pre-draw listener, and below API 29 tells
 * the screen capturer about the resume. The first resume only records the activity as current and
 * clears the listener's isFirstStart flag; later resumes continue into attachWindowCallback. While
 * recording is off, that method only remembers the activity. While recording is on, it fires the
 * one-time start hook, registers the activity, clears an away-from-app pause, installs a new
 * ScreenContext and wraps the window callback. Most steps run inside try or runCatching.
 */
package app.session

import android.app.Activity
import android.os.Build
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import occlusion.OcclusionManager

import com.uxcam.screenaction.log.Verbose

import java.lang.ref.WeakReference

internal object ActivityTracker2 {

    fun onActivityResumed(
        coordinator: ActivityLifecycleListener,
        activity: Activity
    ) {
        BackendSessionStore.registerActivity(activity)

        // The coordinator must be an ActivityLifecycleListener2; this cast is outside any guard,
        // so a wrong type throws before the steps below, and the isFirstStart flag is read from
        // it.
        val listener = coordinator as ActivityLifecycleListener2
        val screenTracker = ServiceContainer.getInstance().getSessionStore()

        runCatching {
            // Only an existing screen context is updated; when the session store holds none,
            // nothing is written.
            screenTracker.activity?.let { screenContext ->
                screenContext.activityName = activity.javaClass.simpleName
                // Only FragmentActivity supplies a fragment manager; other activities have none.
                screenContext.fragmentManager = if (activity is FragmentActivity) {
                    activity.supportFragmentManager
                } else {
                    null
                }
            }
        }

        // Occlusion is applied only when the decor view is a ViewGroup, and any exception it
        // throws is dropped.
        try {
            (activity.window?.decorView as? ViewGroup)?.let { OcclusionManager.getInstance().applyDecorOcclusion(it) }
        } catch (e: Exception) {
        }

        // Failures here and in decor registration are ignored so the later resume steps still run.
        // The position rises even when there is no decor view; its pre-draw listener marks a drawn position.
        try {
            val mgr = ServiceContainer.getInstance().defaults.value
            mgr.position.incrementAndGet()
            activity.window?.decorView?.let {
                ServiceContainer.getInstance().defaultsProvider.value
                    .registerPreDrawListener(it, mgr)
            }
        } catch (e: Exception) {
        }

        // Below API 29 the screen capturer receives the resume directly; a failure is only logged,
        // and only when both verbose and debug logging are on.
        if (Build.VERSION.SDK_INT < 29) {
            try {
                coordinator as ActivityLifecycleListener2
                ServiceContainer.getInstance().getScreenCapturer().onActivityResumed(activity)
            } catch (e: Exception) {
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Error in coordinator.onActivityResumed: ${e.message}",
                            Verbose.LogLevel.ERROR,
                            tag
                        )
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
        }

        // The first resume stores the activity weakly and skips the window hooks; the
        // WeakReference does not keep the activity alive after it is destroyed.
        if (listener.isFirstStart) {
            listener.isFirstStart = false
            ServiceContainer.getInstance().recordingState.currentActivity = WeakReference(activity)
        } else {
            attachWindowCallback(coordinator, activity)
        }
    }

    /**
     * Hooks the activity's window into the recording when recording is active.
     */
    fun attachWindowCallback(
        coordinator: ActivityLifecycleListener,
        activity: Activity
    ) {
        val listener = coordinator as ActivityLifecycleListener2
        val state = ServiceContainer.getInstance().recordingState

        // With recording off, the activity is only remembered weakly and nothing is attached.
        if (!state.isRecording.get()) {
            state.currentActivity = WeakReference(activity)
            return
        }

        // isRecordingStarted is set after the hook returns, so a throw from the hook leaves the
        // flag false and the hook runs again on the next attach.
        if (!state.isRecordingStarted) {
            RecordingHooks.onRecordingStarted?.invoke(activity)
            state.isRecordingStarted = true
        }

        val collector = ServiceContainer.getInstance().getSessionStateManager()
        try {
            collector.registerActivity(activity)

            val lifecycleManager = ServiceContainer.getInstance().getLifecycleManager()
            // When the lifecycle snapshot reports a pause for another app, ClearPause is
            // dispatched before the new screen context is set up.
            if (lifecycleManager.publicSnapshot.value.timingSnapshot.pausedForAnotherApp) {
                lifecycleManager.dispatchCommand(ConfigCommand.ClearPause.INSTANCE)
            }

            // Each attach replaces the repository's screen context with a fresh one, then attaches
            // the activity to whatever context the repository holds afterwards.
            val screenContext = ScreenContext()
            collector.sessionRepository.setActivity(screenContext)

            collector.sessionRepository.activity?.attachActivity(activity, false)
            ActivityLifecycleHandler.initGestureDetectors(activity)

            val window = activity.window
            val original = window.callback
            val loggedEvents = collector.sessionRepository.activity

            // If the repository still holds no screen context, the window callback is left as it
            // was.
            if (loggedEvents != null) {
                val screenResolver = ServiceContainer.getInstance().getScreenCapturer()
                // An existing wrapper is unwrapped before rewrapping, so wrappers do not stack:
                // after three resumes the window still has one wrapper around the activity's own
                // callback.
                window.callback = if (original is WindowCallbackWrapper) {
                    WindowCallbackWrapper(
                        original.wrappedCallback,
                        loggedEvents,
                        activity,
                        screenResolver
                    )
                } else {
                    WindowCallbackWrapper(
                        original,
                        loggedEvents,
                        activity,
                        screenResolver
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure is printed, and the steps after it in this block are skipped.
            e.printStackTrace()
        }
    }
}
