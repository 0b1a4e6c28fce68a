package snapshot

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import app.semantics.ComposeTrackerInvoker
import com.uxcam.screenaction.models.UXCamView
import gesture.GestureListener
import roots.RootData

/**
 * Builds the [ScreenActionSnapshot] of a touch point from the window roots shown at that time.
 */
object SnapshotBuilder {

    /** The views under the point and the compose screen actions of the roots, keys untagged. */
    @JvmStatic
    fun build(roots: List<RootData>, x: Int, y: Int): ScreenActionSnapshot = snapshot(roots, x, y, "")

    /** As [build], with the compose screen action keys prefixed by [screenName]. */
    @JvmStatic
    fun buildForScreen(roots: List<RootData>, screenName: String, x: Int, y: Int): ScreenActionSnapshot =
        snapshot(roots, x, y, screenName)

    /** Only the views under the point; no compose screen actions are collected. */
    @JvmStatic
    fun buildLight(roots: List<RootData>, x: Int, y: Int): ScreenActionSnapshot = snapshot(roots, x, y, null)

    private fun snapshot(roots: List<RootData>, x: Int, y: Int, screenTag: String?): ScreenActionSnapshot {
        val views = ArrayList<UXCamView>()
        val actions = ArrayList<GestureListener>()
        // The last root is the topmost window, so its views come first.
        for (root in roots.asReversed()) {
            collectViewsAt(root.view, x, y, views)
            if (screenTag != null) {
                actions.addAll(ComposeTrackerInvoker.invokeCollectScreenActions(root, screenTag, false))
            }
        }
        if (views.isEmpty() && actions.isEmpty()) return ScreenActionSnapshot.EMPTY
        return ScreenActionSnapshot(views, actions)
    }

    /** Adds the shown views containing the screen point, deepest (and last drawn) first. */
    private fun collectViewsAt(view: View, x: Int, y: Int, into: MutableList<UXCamView>) {
        if (!view.isShown) return
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val bounds = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        if (!bounds.contains(x, y)) return
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                collectViewsAt(view.getChildAt(i), x, y, into)
            }
        }
        into.add(UXCamView(view, view.isClickable || view.isLongClickable))
    }
}
