package app.framelock

import java.util.concurrent.ConcurrentHashMap

/**
 * The scroll offset each WebView had at its last changed sample, keyed by identity hash.
 */
internal class RequestTracker {
  val scrolls = ConcurrentHashMap<Int, Pair<Int, Int>>()

  fun record(webViewId: Int, scrollX: Int, scrollY: Int) {
    scrolls[webViewId] = scrollX to scrollY
  }
}
