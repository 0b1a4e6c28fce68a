/*
 * Tags a screen name through the coordinator when a fragment resumes. For a non-dialog fragment
 * attached to an activity, it first drops that activity's visibility entry under the coordinator's
 * main lock, then tags any name the fragment handler resolves, and then posts a second check to
 * the decor view. That check tags the handler's current screen name once the activity is resumed
 * and not finishing, but only if no visible screen name is found. Every Throwable is swallowed, so
 * the callback does not throw.
 */
package app.session

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

internal class FragmentScreenSource(
  val resumeHandler: ScreenResolver?,
  val fragmentHandler: ScreenResolver?,
  val coordinator: ScreenTaggingCoordinator
) {

  fun onFragmentResumed(fm: FragmentManager, f: Fragment?) {
    try {
      val activity = f?.activity

      if (f != null && f !is DialogFragment && activity != null) {
        val mainLock = coordinator.mainLock
        // Locking outside the try means the finally unlocks only a lock that was actually taken.
        mainLock.lock()

        try {
          // Forget whatever was kept for this activity, keyed by its identity hash.
          coordinator.activityTracker.visibility.remove(System.identityHashCode(activity))
        } finally {
          mainLock.unlock()
        }
      }

      val handler = fragmentHandler
      // Resolution also runs for dialog fragments and a null fragment; the tag then may carry a
      // null activity.
      val candidate = handler?.resolve(fm, f)

      if (candidate != null) {
        coordinator.tagScreen(
          activity = activity,
          mode = SubmissionMode.AUTO_FRAGMENT,
          source = SubmissionSource.FRAGMENT_RESUMED,
          inferredName = candidate.screenName,
          null
        )
      }

      if (f != null && f !is DialogFragment && activity != null) {
        val view = activity.window?.decorView
        // The post runs on a later pass of the main message queue, after this callback has
        // returned.
        view?.post {
          postResumeTrack(activity, this, fm)
        }
      }

    } catch (_: Throwable) {
    }
  }

  companion object {
    private fun postResumeTrack(activity: FragmentActivity, t: FragmentScreenSource, fm: FragmentManager) {
      try {
        if (activity.isFinishing) return
        val currentState = activity.lifecycle?.currentState
        // A null lifecycle state is treated as resumed.
        if (currentState == null || currentState.isAtLeast(Lifecycle.State.RESUMED)) {
          var candidateToTag: FragmentTagCandidate? = null
          val handler = t.fragmentHandler

          if (handler != null && handler.isActive()) {
            // The handler's current name is used only when no visible screen name is found.
            if (handler.visibleFinder.findVisibleScreenName(fm) == null) {
              candidateToTag = FragmentTagCandidate(handler.currentScreenName())
            }
          }

          if (candidateToTag != null) {
            t.coordinator.tagScreen(
              activity = activity,
              mode = SubmissionMode.AUTO_FRAGMENT,
              source = SubmissionSource.FRAGMENT_RESUMED,
              inferredName = candidateToTag.screenName,
              null
            )
          }
        }
      } catch (_: Throwable) {
      }
    }
  }
}
