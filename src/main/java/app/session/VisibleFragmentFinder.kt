/*
 * Picks a screen name from the fragment that covers at least half the window.
 * findVisibleScreenName takes the window from the first fragment attached to an activity and
 * halves its decor-view area. findVisibleFragmentName then walks the fragments in list order,
 * descending into nav hosts. It returns the simple class name of the first fragment whose visible
 * rectangle reaches that half.
 */
package app.session

import android.graphics.Rect

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Finds the first visible fragment covering at least half the window area.
 * Nav-host fragments are searched recursively.
 */
object VisibleFragmentFinder {

    fun findVisibleScreenName(fm: FragmentManager?): String? {
        if (fm == null) return null
        val fragments = fm.fragments
        val activity = fragments.firstNotNullOfOrNull { it.activity } ?: return null
        val window = activity.window ?: return null
        val layout = window.decorView ?: return null
        // The width is converted to Long before multiplying, so large sizes cannot overflow Int,
        // and a zero area yields null. Example: 1080 by 2400 gives 2592000, so a fragment needs
        // 1296000 visible pixels.
        val windowArea = layout.width.toLong() * layout.height
        if (windowArea == 0L) return null
        val halfArea = windowArea / 2
        return findVisibleFragmentName(fm.fragments, halfArea)
    }

    private fun findVisibleFragmentName(
        list: List<Fragment>,
        halfArea: Long
    ): String? {
        for (f in list) {
            // Dialog fragments and hidden fragments are skipped; nav hosts are searched recursively.
            if (f is DialogFragment) continue
            if (!f.isVisible) continue

            // A nav host's own view is never measured. If none of its children qualifies, the
            // search moves on to the next sibling.
            if (NavHostFragmentDetector.isNavHostFragment(f)) {
                val childMgr = f.childFragmentManager
                val result = findVisibleFragmentName(childMgr.fragments, halfArea)
                if (result != null) return result
                continue
            }

            val fragmentView = f.view ?: continue
            val rect = Rect()
            // Only the on-screen part counts. getGlobalVisibleRect returns false when no part of
            // the view is visible, and that fragment is skipped.
            if (fragmentView.getGlobalVisibleRect(rect)) {
                val area = rect.width().toLong() * rect.height()
                if (area >= halfArea) {
                    return f.javaClass.simpleName
                }
            }
        }
        return null
    }
}
