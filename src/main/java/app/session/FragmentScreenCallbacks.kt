/*
 * Tags screens from fragment lifecycle events, doing nothing while the network state tracker is
 * disabled. A resume stores the fragment and, if no check is pending, posts one runnable to the
 * fragment's view or, without a view, to the main looper. That runnable resolves screen data for
 * whichever fragment was stored last and tags it as an automatic fragment submission. A pause
 * forwards to fragmentScreenSource.onFragmentResumed.
 */
package app.session

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

internal class FragmentScreenCallbacks(
    uxConfigRepository: UXConfigHolder,
    private val fragmentScreenSource: FragmentScreenSource,
) : FragmentManager.FragmentLifecycleCallbacks() {
    /**
     * Stays true from posting until the runnable's finally block, so resumes in between only
     * replace fragment instead of posting again.
     */
    private var pendingCheck = false

    private lateinit var fragment: Fragment

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        super.onFragmentPaused(fm, f)

        // The !! throws NullPointerException when the container has no network state tracker.
        val netState = ServiceContainer.getInstance().getNetworkStateTracker()!!
        if (!netState.enabled) {
            return
        }
        fragmentScreenSource.onFragmentResumed(fm, f)
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        super.onFragmentResumed(fm, f)

        if (NavHostFragmentDetector.isNavHostFragment(f)) {
            return
        }

        fragment = f

        val netState = ServiceContainer.getInstance().getNetworkStateTracker()!!
        if (!netState.enabled) {
            return
        }
        if (!pendingCheck) {
            pendingCheck = true

            val runnable = Runnable {
                try {
                    val currentFragment = fragment
                    val parentActivity = currentFragment.activity

                    // A missing handler or a null resolve result tags nothing.
                    fragmentScreenSource.fragmentHandler?.resolve(fm, currentFragment)?.let { data ->
                        fragmentScreenSource.coordinator.tagScreen(
                            activity = parentActivity,
                            mode = SubmissionMode.AUTO_FRAGMENT,
                            source = SubmissionSource.FRAGMENT_RESUMED,
                            inferredName = data.screenName,
                            providedName = null,
                        )
                    }
                } catch (_: Throwable) {
                    // Tagging failures are ignored
                } finally {
                    pendingCheck = false
                }
            }

            if (fragment.view != null) {
                fragment.view?.post(runnable)
            } else {
                Handler(Looper.getMainLooper()).post(runnable)
            }
        }
    }
}
