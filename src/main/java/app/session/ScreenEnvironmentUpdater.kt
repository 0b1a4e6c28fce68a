package app.session

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import roots.RootData
import app.screenshot.ScreenshotModule
import app.session.BackendSessionStore

/**
 * Commits accepted screens to the SDK's screen tagging and capture state.
 */
internal class ScreenEnvironmentUpdater(
    @JvmField val factLog: FactStore,
    @JvmField val screenSource: SessionTimelineHolder?,
    @JvmField val sdkEventLogger: SdkEventLogger
) {


    /**
     * Callback when a screen is accepted.
     * Commits the screen tag only if [cid] is still the latest epoch.
     */
    fun onScreenAccepted(
        screen: ScreenInfo,
        detail: String?,        cid: Long,
        activity: Activity, origin: String?
    ) {


        // ═══════════════════════════════════════════════════════════════
        // ORDERING GUARD: Only commit if this callback is for the latest epoch
        // ═══════════════════════════════════════════════════════════════
        if (factLog.currentContextId() != cid) {

                // Stale callback: it is logged and this screen is never committed.
                val event: SdkEventLogger = sdkEventLogger.event("ScreenEnvironmentUpdater::onScreenAccepted()")
                event.putString("reason", "Stale tag commit for cid=" + cid + "; latest=" + factLog.currentContextId() + " name=" + screen.name)
                event.send(4)
            // If no screen is current or this screen is, re-commit the tag of the latest epoch
            val current: String? = try {
                // Any failure reading the current tag counts as no current screen, which leads to
                // the re-commit below.
                ScreenshotModule.getInstance().screenshotRepository().getSnapshot().screenName
            } catch (ignored: Exception) {
                null
            }

            // The latest epoch's tag is re-committed only when no screen is current or the current
            // one has this stale screen's name. A different current screen is left untouched.
            if (current == null || current.isBlank() || current == screen.name) {

                val currentScreen: String? = factLog.currentScreenName()
                val epoch: Long? = factLog.currentContextId()
                try {
                    ScreenshotModule.getInstance().screenshotRepository().updateSnapshot(currentScreen, null, epoch, true, null, null)
                } catch (_: Exception) {
                }
            }
            return
        }

        // Each step is guarded separately, so one failure does not skip the later commits.
        try {
            val timeline: SessionTimelineHolder? = screenSource
            if (timeline != null) {
                val pw: PipelineContext? = timeline.get()
                if (pw != null) {
                    val provider: ScreenTransitionTracker? = pw.screenContextProvider
                    provider?.completeScreenTransition(screen, activity, cid)
                }
            }
        } catch (_: Exception) {
        }

        try {
            // Commits under the accepted cid, which has just been checked equal to latestEpoch.
            ScreenshotModule.getInstance().screenshotRepository().updateSnapshot(screen.name, detail, cid, true, null, origin)
        } catch (_: Exception) {
        }

        // When the accepted screen belongs to the current activity, sync the UI state
        try {
            // Identity check: the UI state is synced only when this is the exact activity
            // BackendSessionStore reports as current.
            if (activity === BackendSessionStore.currentActivity()) {
                val state = ServiceContainer.getInstance().defaults.value
                // Copies the current position into endTime: the tag is committed for it.
                state.endTime.set(state.position.get())
            }
        } catch (_: Exception) {
        }
    }

    companion object {


        @JvmStatic
        fun getVisibleViews(activity: Activity): List<RootData> {
            try {
                val window: Window? = activity.getWindow()
                if (window == null) return emptyList()
                val decor: View? = window.getDecorView()
                if (decor == null) return emptyList()
                val root: View = decor.getRootView()
                val mutableRect = Rect()

                root.getWindowVisibleDisplayFrame(mutableRect)

                val wmLp: ViewGroup.LayoutParams? = root.getLayoutParams()
                // Missing or non-window layout params are replaced with a default
                // WindowManager.LayoutParams.
                val l: WindowManager.LayoutParams = wmLp as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
                return listOf(
                    RootData(root, mutableRect, l)
                )
            } catch (e: Exception) {
                return emptyList()
            }
        }
    }
}
