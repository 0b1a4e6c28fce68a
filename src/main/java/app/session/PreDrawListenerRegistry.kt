/*
 * Attaches at most one pre-draw listener to each decor view; before every draw it copies the
 * tracker's position into its startTime. Weak keys let a discarded view drop out of the map.
 */
package app.session

import android.view.View
import android.view.ViewTreeObserver

import java.util.WeakHashMap

internal class PreDrawListenerRegistry {

  private val listenersByView = WeakHashMap<View, ViewTreeObserver.OnPreDrawListener>()

  fun registerPreDrawListener(decorView: View, tracker: PlaybackCounters) {

    // Returning here keeps a second call from stacking a duplicate listener on the same view.
    if (listenersByView.containsKey(decorView)) return

    val preDrawListener = ViewTreeObserver.OnPreDrawListener {
      captureTrackerValue(tracker)
    }

    try {
      decorView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
      // The map entry is stored only after registration succeeds, so a failed attempt can be
      // retried later.
      listenersByView[decorView] = preDrawListener
    } catch (e: Exception) {
      // Registration failures are ignored
    }
  }

  private inline fun captureTrackerValue(tracker: PlaybackCounters): Boolean {
      tracker.startTime.set(tracker.position.get())
      // Returning true lets the pending draw go ahead.
      return true
  }
}
