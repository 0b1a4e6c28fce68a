package app.session

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.Collections
import java.util.WeakHashMap

/**
 * Walks fragment managers and reports resumed fragments to the fragment data builder.
 *
 * Failures while reporting or descending into child fragments are caught so that
 * the traversal continues.
 */
class FragmentTracker {

    /** Weak reference cache prevents leaks — fragment managers are removed automatically when GC'd */
    val trackedFragments = Collections.newSetFromMap(WeakHashMap<FragmentManager, Boolean>())

    companion object {
        @JvmStatic
        fun trackFragments(fm: FragmentManager) {
            val runtime = ServiceContainer.getInstance()
            // The builder is created on first use and reused on later calls.
            if (runtime.fragmentDataBuilder2 == null) {
                runtime.fragmentDataBuilder2 =
                    FragmentScreenCallbacks(runtime.getConfigHolder(), runtime.getCaptureController())
            }
            // Nothing is reported if the builder is still unset.
            val fragmentDataBuilder2 = runtime.fragmentDataBuilder2 ?: return

            for (fragment in fm.fragments) {
                // Null entries, fragments not resumed, and nav host fragments are skipped, and
                // their children are not visited.
                if (fragment == null || !fragment.isResumed || NavHostFragmentDetector.isNavHostFragment(fragment)) continue
                try {
                    fragmentDataBuilder2.onFragmentResumed(fm, fragment)
                } catch (ignored: Exception) {}
                // Kept in a separate try so a reporting failure never blocks the descent into
                // children.
                try {
                    trackFragments(fragment.childFragmentManager)
                } catch (ignored: Exception) {}
            }
        }

        /**
         * Retrieves the Fragment's `childFragmentManager` safely.
         *
         * If the framework throws `IllegalStateException`, the error is reported
         * and `null` is returned.
         */
        @JvmStatic
        fun getChildFragmentManagerSafe(fragment: Fragment): FragmentManager? {
            return try {
                fragment.childFragmentManager
            } catch (e: IllegalStateException) {
                val err = SdkEventLogger().event("UXCamFragmentDataBuilder::getChildFragmentManager()")
                err.put("reason", e.message)
                err.send(1)
                null
            }
        }
    }
}
