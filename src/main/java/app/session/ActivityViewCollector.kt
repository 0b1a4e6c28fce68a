package app.session

import android.app.Activity
import com.uxcam.screenaction.utils.AndroidWindowRootsSource
import roots.RootData

/**
 * Lists the window roots (RootData) of an activity, for gesture snapshots and screen transitions.
 */
internal class ActivityViewCollector(
    private val rootsSource: AndroidWindowRootsSource = AndroidWindowRootsSource(),
) {
    /** The visible roots last collected per key (an activity's identity hash). */
    val viewCache: MutableMap<Int, List<RootData>> = java.util.concurrent.ConcurrentHashMap()

    /**
     * The activity's window roots. With [allWindows] (improved capture) every window shown for the
     * activity (dialogs, popups) is included; otherwise only the activity's own decor root.
     */
    fun collectViews(activity: Activity, screen: ScreenContext, allWindows: Boolean): List<RootData> {
        val roots = rootsSource.getRootViews(activity)
        if (allWindows) return roots
        val decor = activity.window?.decorView?.rootView ?: return emptyList()
        return roots.filter { it.view === decor }
    }

    /**
     * The roots of [collectViews] that are shown with a non-empty area, stored in [cache] under
     * [key]. When the lookup fails, the roots stored for the key last time are returned.
     */
    fun collectVisibleViews(
        activity: Activity,
        screen: ScreenContext,
        allWindows: Boolean,
        key: Int,
        cache: MutableMap<Int, List<RootData>>,
    ): List<RootData> = try {
        collectViews(activity, screen, allWindows)
            .filter { it.view.isShown && !it.frame.isEmpty }
            .also { cache[key] = it }
    } catch (e: RuntimeException) {
        cache[key] ?: emptyList()
    }

    /** Every window root of the activity that lies at least partly within the screen [width]. */
    fun getViews(activity: Activity, screen: ScreenContext, width: Int): List<RootData> =
        rootsSource.getRootViews(activity).filter { it.frame.right > 0 && it.frame.left < width }
}
