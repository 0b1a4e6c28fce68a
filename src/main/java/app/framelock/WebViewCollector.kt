/*
 * refresh walks the decor tree and replaces the stored list with weak references to whatever
 * collectWebViews adds. collect then samples only the WebViews still alive, reusing one
 * EdgeArrivalTracker across calls. Until refresh runs and finds at least one WebView, collect
 * returns an empty list.
 */
package app.framelock

import android.view.View
import android.webkit.WebView
import app.overscroll.EdgeArrivalTracker
import capture.WebViewGeometrySample
import capture.collectWebViews
import capture.sampleWebViews
import java.lang.ref.WeakReference

/**
 * Keeps weak references to the WebViews found under a decor view and samples
 * the ones that are still alive.
 */
internal class WebViewCollector(decor: View) : SampleSource {

  private val decor = WeakReference(decor)
  private val sampler = EdgeArrivalTracker()
  var webViews: List<WeakReference<WebView>> = emptyList()
  var scanned = false

  fun refresh() {
    scanned = true
    val root = decor.get()
    // If the decor view is gone, the list is emptied, but scanned has already become true.
    if (root == null) {
      webViews = emptyList()
      return
    }
    val found = ArrayList<WebView>(2)
    collectWebViews(root, found)
    webViews = found.map { WeakReference(it) }
  }

  override fun collect(): List<WebViewGeometrySample> {
    if (webViews.isEmpty()) return emptyList()
    // Collected WebViews are skipped without pruning their references, so the stored list keeps
    // its size until the next refresh.
    val alive = webViews.mapNotNull { it.get() }
    return sampleWebViews(alive, sampler)
  }
}
