package viewtree

import android.view.View
import android.view.ViewGroup

/**
 * Walks a view tree depth-first.
 */
class ViewTreeWalker {
    /**
     * The root and every view below it, parents before their children.
     */
    fun collectViews(root: View): List<View> {
        val views = ArrayList<View>()
        val pending = ArrayDeque<View>()
        pending.addLast(root)
        while (pending.isNotEmpty()) {
            val view = pending.removeLast()
            views.add(view)
            if (view is ViewGroup) {
                for (i in view.childCount - 1 downTo 0) {
                    pending.addLast(view.getChildAt(i))
                }
            }
        }
        return views
    }
}
