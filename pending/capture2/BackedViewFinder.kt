/*
 * Adapts the renderer's backed-view collector into a plain two-argument function, so it can be
 * passed wherever a (root, backedView) lambda is expected.
 */
package capture2

import android.view.View

internal class BackedViewFinder(
    private val renderer: OverlayCaptureRenderer
) : (View, View) -> List<View> {
    fun findBackedViews(
        root: View,
        backedView: View,
    ): List<View> {
        return renderer.backedViewCollector.collect(root, backedView)
    }

    override fun invoke(root: View, backedView: View): List<View> {
        return findBackedViews(root, backedView)
    }
}
