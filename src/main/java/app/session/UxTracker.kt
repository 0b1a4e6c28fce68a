package app.session

import android.app.Activity
import roots.RootData

/**
 * The window scan before a screenshot: [bridge] lists the activity's windows, and [reportViews]
 * keeps the roots found as the activity's last known roots for gesture snapshots.
 */
internal class UxTracker(
    val bridge: WindowRootsCollector,
    private val viewCollector: ActivityViewCollector,
) {
    /**
     * Stores the roots that lie at least partly within [screenWidth] under the activity's identity
     * hash, the key the gesture snapshots read back when a fresh lookup fails.
     */
    fun reportViews(activity: Activity, views: List<RootData>, session: ScreenContext, screenWidth: Int) {
        viewCollector.viewCache[System.identityHashCode(activity)] =
            views.filter { it.frame.right > 0 && it.frame.left < screenWidth }
    }
}
