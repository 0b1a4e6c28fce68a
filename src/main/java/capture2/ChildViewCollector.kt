/*
 * Adapts a ViewTreeWalker into a one-argument function that returns the views it collects under a
 * root.
 */
package capture2

import android.view.View
import viewtree.ViewTreeWalker

internal class ChildViewCollector(
    private val walker: ViewTreeWalker
) : (View) -> List<View> {
    fun collectChildViews(root: View): List<View> {
        return walker.collectViews(root)
    }

    override fun invoke(root: View): List<View> {
        return collectChildViews(root)
    }
}
