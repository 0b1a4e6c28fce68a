/*
 * Walks a FragmentManager's fragments, and their nested children through FragmentTracker's
 * child-manager lookup. It uses these walks to check that fragments are added, map instances to
 * class names, pick a primary fragment and count visible ones. A null child manager stops the
 * descent in every walk.
 */
package app.session

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

internal object FragmentUtils {
    /** Returns true if all fragments (including nested child fragments) are added. */
    fun areFragmentsReady(fragmentManager: FragmentManager): Boolean {
        // all is true on an empty list, so a manager with no fragments counts as ready. One
        // fragment that is not added, at any depth, makes the result false.
        return fragmentManager.fragments.all { fragment ->
            if (!fragment.isAdded) return@all false
            val childManager = FragmentTracker
                .getChildFragmentManagerSafe(fragment)
            childManager == null || areFragmentsReady(childManager)
        }
    }

    /** Recursively collects fragment name (class simple name) keyed by fragment instance. */
    fun collectFragmentNames(fragmentManager: FragmentManager?): HashMap<Fragment, String> {
        val fragmentNames = HashMap<Fragment, String>()

        if(fragmentManager == null){
            return fragmentNames
        }

        // Keyed by instance, so two fragments of the same class both appear. An exception while
        // descending is swallowed after the parent's name is already stored.
        for (fragment in fragmentManager.fragments) {
            fragmentNames[fragment] = fragment.javaClass.simpleName

            try {
                val nestedFM = FragmentTracker
                    .getChildFragmentManagerSafe(fragment)
                if (nestedFM != null && fragment.childFragmentManager.fragments.isNotEmpty()) {
                    fragmentNames.putAll(collectFragmentNames(fragment.childFragmentManager))
                }
            } catch (_: Exception) {
            }
        }
        return fragmentNames
    }

    fun findPrimaryFragment(fragmentManager: FragmentManager): Fragment? {
        var primaryFragment: Fragment? = null
        // The last menu-visible fragment wins. A fragment with non-empty children replaces the
        // choice with the result of searching them, which may be null.
        for (fragment in fragmentManager.fragments) {
            if (fragment.isMenuVisible) {
                primaryFragment = fragment
            }
            val childManager = FragmentTracker
                .getChildFragmentManagerSafe(fragment)
            if (childManager != null && fragment.childFragmentManager.fragments.isNotEmpty()) {
                primaryFragment = findPrimaryFragment(fragment.childFragmentManager)
            }
        }
        return primaryFragment
    }

    fun countActiveFragments(fragmentManager: FragmentManager): Int {
        var count = 0
        for (fragment in fragmentManager.fragments) {
            // Nested fragments are added to the count, so a visible child inside a visible parent
            // counts twice in total.
            if (fragment.userVisibleHint) count++
            val childFM = FragmentTracker
                .getChildFragmentManagerSafe(fragment)
            if (childFM != null) {
                count += countActiveFragments(childFM)
            }
        }
        return count
    }
}
