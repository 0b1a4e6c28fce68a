/*
 * Walks up from a view's parent and collects at most three ancestor ViewGroups, nearest first,
 * that can scroll now in any direction, implement ScrollingView or are flagged as scroll
 * containers.
 */
package app.overscroll

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ScrollingView

internal object ScrollableAncestors {
  fun collectScrollableAncestors(source: View): List<View> {
    val ancestors = ArrayList<View>(2)
    var candidate = source.parent as? ViewGroup
    // The walk ends at the third match or at the first parent that is not a ViewGroup, such as the
    // view root.
    while (candidate != null && ancestors.size < 3) {
      if (
        candidate.canScrollVertically(-1) ||
        candidate.canScrollVertically(1) ||
        candidate.canScrollHorizontally(-1) ||
        candidate.canScrollHorizontally(1) ||
        candidate is ScrollingView ||
        candidate.isScrollContainer
      ) {
        ancestors += candidate
      }
      candidate = candidate.parent as? ViewGroup
    }
    return ancestors
  }
}
