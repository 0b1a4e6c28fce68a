/*
 * Hooks the application's activity lifecycle and component callbacks so that session code can
 * follow activities. instrumentActivity is the entry point. It resolves the Application from the
 * provider and registers one lifecycle listener through registerActivityCallbacks. It registers a
 * ConfigChangeListener at most once per instance. Given an activity, it probes display rotation
 * and, once the repository is initialized, forwards a resume to ActivityTracker2. The repository's
 * starting flag and cached lifecycleCallbacks are shared state that make repeated calls reuse the
 * first listener.
 */
package app.session

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.WindowManager

import com.uxcam.screenaction.log.Verbose

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Registers activity lifecycle callbacks and component callbacks with the application.
 * The registered lifecycle callbacks are cached in the session repository.
 */
internal class ActivityInstrumentor(
    private val applicationProvider: ContextInvoker,
    val sessionRepository: SessionPropertyStore,
    private val fragmentUtils: FragmentTracker,
    private val fragmentScreenSource: FragmentScreenSource
) {
    /**
     * Serializes registerActivityCallbacks, so concurrent callers cannot both see starting as
     * false and register two listeners.
     */
    private val callbackLock = ReentrantLock()
    /**
     * Guards only the one-time ConfigChangeListener registration in instrumentActivity.
     */
    private val componentLock = ReentrantLock()

    /**
     * Volatile so that the unlocked first check in instrumentActivity sees a true written under
     * componentLock by another thread. In this class it only goes from false to true.
     */
    @Volatile
    private var componentCallbacksRegistered = false

    /**
     * Returns the cached listener when the repository is already marked starting; otherwise it
     * creates, registers and caches a new one. The safe cast yields null when the cached value is
     * not an ActivityLifecycleListener2.
     */
    fun registerActivityCallbacks(application: Application): ActivityLifecycleListener2? {
        callbackLock.withLock {
            if (sessionRepository.starting) {
                return sessionRepository.lifecycleCallbacks as? ActivityLifecycleListener2
            }

            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("UXApplicationCallback registered", Verbose.LogLevel.DEBUG, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val callbacks = ActivityLifecycleListener2(
                sessionRepository,
                fragmentUtils,
                fragmentScreenSource
            )
            // Registration happens before the repository is updated, so if it throws, starting
            // stays false and a later call registers again.
            application.registerActivityLifecycleCallbacks(callbacks)
            sessionRepository.lifecycleCallbacks = callbacks
            sessionRepository.starting = true
            return callbacks
        }
    }

    /**
     * Returns true once callbacks are registered, and false when no Application is available or
     * registration throws. A null activity still gets callbacks registered but skips the rotation
     * probe and the resume forward.
     */
    fun instrumentActivity(activity: Activity?): Boolean {
        // The provider result is cast to Application. A non-Application value throws
        // ClassCastException, which is caught here and treated like an unavailable Application.
        val application = try {
            applicationProvider() as Application?
        } catch (e: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to resolve Application for activity instrumentation: " + e.message,
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            null
        }

        if (application == null) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Application unavailable; activity instrumentation registration deferred",
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }

        return try {
            val callbacks = registerActivityCallbacks(application)
            // Double-checked: the unlocked read skips the lock after the first registration, and
            // the recheck under componentLock stops two threads that both passed it from
            // registering twice.
            if (!componentCallbacksRegistered) {
                componentLock.withLock {
                    if (!componentCallbacksRegistered) {
                        application.registerComponentCallbacks(ConfigChangeListener(this, application))
                        componentCallbacksRegistered = true
                    }
                }
            }

            if (activity != null) {
                probeDisplayRotation(application)
                // The resume is forwarded only when the repository's initialized flag is set.
                // callbacks is null only when the cached value had another type.
                if (sessionRepository.initialized.get() && callbacks != null) {
                    ActivityTracker2.onActivityResumed(callbacks, activity)
                }
            }
            true
        } catch (error: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to register activity instrumentation: " + error.message,
                        Verbose.LogLevel.ERROR,
                        tag
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            false
        }
    }

    /**
     * Reads the default display's rotation and the current time without storing either. A missing
     * WindowManager or display ends the probe, and any exception is swallowed.
     */
    internal fun probeDisplayRotation(application: Application) {
        try {
            val windowManager =
                application.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display = windowManager?.defaultDisplay
            if (display != null) {
                // Rotation and time are read but not recorded.
                display.rotation
                System.currentTimeMillis()
            }
        } catch (e: Exception) {
        }
    }
}
