/*
 * Gathers the activity's shown window roots into a ViewOcclusionResult, or an empty one with a
 * fallback reason. Inspection runs on the main thread, reached by a bounded wait if needed. From
 * Android Q roots come from a library source; below it, the window manager's internal root and
 * parameter lists are copied under its own lock and turned into capture windows, and the
 * activity's decor view is added if no window covers it.
 */
package app.session

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.WindowManager
import app.capture.CaptureWindow
import com.uxcam.screenaction.utils.AndroidWindowRootsSource
import com.uxcam.screenaction.utils.rectOnScreen
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import roots.RootData
import screenshot.ScreenshotStateHolder

internal class WindowRootsCollector(
    private val stateHolder: ScreenshotStateHolder,
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun collectWindows(activity: Activity): ViewOcclusionResult {
        // Already on the main thread, so the inspection runs inline; waiting on a posted task here
        // would block the thread that has to run it.
        if (Looper.myLooper() === Looper.getMainLooper()) {
            return collectWindowsDirect(activity)
        }

        val future = FutureTask { collectWindowsDirect(activity) }

        val posted = mainHandler.post(future)
        if (!posted) {
            return ViewOcclusionResult(
                windows = emptyList(),
                fallbackReason = OcclusionReason.MAIN_THREAD_REJECTED,
            )
        }

        return try {
            // Waits at most 100 ms; the caller gets an empty result with a reason rather than
            // blocking longer.
            future.get(100, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // cancel(false) does not interrupt a task that already started, so it may still finish
            // on the main thread after its result is dropped.
            future.cancel(false)
            ViewOcclusionResult(
                windows = emptyList(),
                fallbackReason = OcclusionReason.MAIN_THREAD_TIMEOUT,
            )
        } catch (e: Exception) {
            future.cancel(false)
            ViewOcclusionResult(
                windows = emptyList(),
                fallbackReason = OcclusionReason.INSPECTION_FAILED,
            )
        }
    }

    fun collectWindowsDirect(activity: Activity): ViewOcclusionResult {
        // From API 29 the library source supplies the roots and no reflective path is taken; an
        // empty list counts as the activity not being ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rootViews = AndroidWindowRootsSource().getRootViews(activity)
            val captureWindows = rootViews.map { CaptureWindow(rootData = it) }
            return if (captureWindows.isEmpty()) {
                ViewOcclusionResult(
                    windows = emptyList(),
                    fallbackReason = OcclusionReason.CURRENT_ACTIVITY_NOT_READY,
                )
            } else {
                ViewOcclusionResult(windows = captureWindows.toList(), fallbackReason = null)
            }
        }
        // How properties are read by name depends on the screenshot state holder's
        // usesWindowManagerGlobal flag.
        val readProperty: (Any, String) -> Any? = if (stateHolder.usesWindowManagerGlobal) {
            PropertyGetter
        } else {
            MemberNameLookup
        }

        val windowManager = activity.windowManager
        // The global manager is looked up under mWindowManager first, then mGlobal.
        val windowManagerGlobal = readProperty(windowManager, "mWindowManager")
            ?: readProperty(windowManager, "mGlobal")
            ?: return ViewOcclusionResult(
                windows = emptyList(),
                fallbackReason = OcclusionReason.WINDOW_MANAGER_UNAVAILABLE,
            )

        val lock = readProperty(windowManagerGlobal, "mLock")
            ?: return ViewOcclusionResult(
                windows = emptyList(),
                fallbackReason = OcclusionReason.INCONSISTENT_WINDOW_STATE,
            )

        // The root and parameter lists are copied while holding the manager's mLock, and all later
        // work uses those copies, not the live lists.
        val snapshots = synchronized(lock) {
            collectSnapshots(
                windowManagerGlobal = windowManagerGlobal,
                readProperty = readProperty,
            )
        } ?: return ViewOcclusionResult(
            windows = emptyList(),
            fallbackReason = OcclusionReason.INCONSISTENT_WINDOW_STATE,
        )

        val captureWindows = ArrayList<CaptureWindow>()
        snapshots.forEach { snapshot ->
            val root = snapshot.root
            val params = snapshot.layoutParams
            // Roots without a View, or whose view is not shown, are skipped.
            val view = readProperty(root, "mView") as? View ?: return@forEach
            if (!view.isShown) {
                return@forEach
            }

            val surface = readProperty(root, "mSurface") as? Surface
            val rootView = view.rootView ?: view
            val data = RootData(
                view = rootView,
                frame = rootView.rectOnScreen(),
                layoutParams = params,
            )
            // Insets become a content rect only for a sized view with some positive inset: insets
            // (8,8,8,8) on a 100x200 view give Rect(8,8,108,208), while (-4,0,0,0) clamps to zero
            // and yields null.
            val surfaceInsets = snapshot.surfaceInsets?.let { insets ->
                if (rootView.width <= 0 || rootView.height <= 0) {
                    null
                } else {
                    val left = insets.left.coerceAtLeast(0)
                    val top = insets.top.coerceAtLeast(0)
                    if (left == 0 && top == 0 && insets.right <= 0 && insets.bottom <= 0) {
                        null
                    } else {
                        Rect(
                            left,
                            top,
                            left + rootView.width,
                            top + rootView.height,
                        )
                    }
                }
            }
            captureWindows += CaptureWindow(
                rootData = data,
                surface = surface,
                surfaceContentRect = surfaceInsets,
            )
        }

        val activityWindow = try {
            activity.window?.decorView
        } catch (e: Throwable) {
            null
        }
        if (activityWindow == null) {
            return ViewOcclusionResult(
                windows = emptyList(),
                fallbackReason = OcclusionReason.CURRENT_ACTIVITY_NOT_READY,
            )
        }

        val decorRoot = activityWindow.rootView
        // The decor view counts as covered when a collected view is its root or shares its root.
        val hasActivityWindow = captureWindows.any {
            it.rootData.view === decorRoot || it.rootData.view.rootView === decorRoot
        }
        if (!hasActivityWindow) {
            // A detached decor view is reported as CURRENT_ACTIVITY_NOT_READY with no windows.
            if (!activityWindow.isAttachedToWindow) {
                return ViewOcclusionResult(
                    windows = emptyList(),
                    fallbackReason = OcclusionReason.CURRENT_ACTIVITY_NOT_READY,
                )
            }
            // Parameters come from the decor view, else the window attributes, else defaults, and
            // are copied so the result doesn't share the window's object.
            val params = activityWindow.layoutParams
                as? WindowManager.LayoutParams
                ?: try {
                    activity.window?.attributes
                } catch (e: Throwable) {
                    null
                }
                ?: WindowManager.LayoutParams()
            val safeParams = WindowManager.LayoutParams().apply {
                copyFrom(params)
            }
            captureWindows += CaptureWindow(
                rootData = RootData(
                    view = activityWindow,
                    frame = activityWindow.rectOnScreen(),
                    layoutParams = safeParams,
                ),
            )
        }
        return ViewOcclusionResult(
            windows = captureWindows.toList(),
            fallbackReason = null,
        )
    }

    private fun collectSnapshots(
        windowManagerGlobal: Any,
        readProperty: (instance: Any, name: String) -> Any?,
    ): List<RootParamsSnapshot>? {
        // Returns null, which the caller reports as inconsistent window state, when either list is
        // missing, their sizes differ, or any entry is null or not LayoutParams.
        val roots = readProperty(windowManagerGlobal, "mRoots") as? List<*> ?: return null
        val params = readProperty(windowManagerGlobal, "mParams") as? List<*> ?: return null
        if (roots.size != params.size) {
            return null
        }
        val snapshot = ArrayList<RootParamsSnapshot>(roots.size)
        for (index in roots.indices) {
            val root = roots[index] ?: return null
            val sourceParams = params[index] as? WindowManager.LayoutParams ?: return null
            // Each parameter set and insets rect is copied while the lock is held, so later
            // changes by the window manager don't reach the snapshot.
            val safeParams = WindowManager.LayoutParams().apply {
                copyFrom(sourceParams)
            }
            val surfaceInsets = readProperty(sourceParams, "surfaceInsets") as? Rect
            snapshot += RootParamsSnapshot(
                root = root,
                layoutParams = safeParams,
                surfaceInsets = surfaceInsets?.let { Rect(it) },
            )
        }
        return snapshot
    }
}
