package app.framelock

import capture.WebViewAgentPush
import java.util.concurrent.ConcurrentHashMap

/**
 * What the page agents reported, per WebView (keyed by identity hash): the latest push, the
 * document URL it belongs to, and the answer bookkeeping that FrameLockResolver reads. The
 * scanner writes on the main thread and the resolver reads on the capture thread.
 */
internal class LayoutCache {
  /** Latest agent push per WebView. */
  val pushes: MutableMap<Int, WebViewAgentPush> = ConcurrentHashMap()
  /** Document version per WebView; [invalidate] bumps it so pushes read before are dropped. */
  val versions: MutableMap<Int, Long> = ConcurrentHashMap()
  /** URL of the document the agent was started in. */
  val urls: MutableMap<Int, String> = ConcurrentHashMap()
  /** WebViews that gave a geometry answer (possibly empty). */
  val answered: MutableMap<Int, Boolean> = ConcurrentHashMap()
  /** WebViews with JavaScript off: answered with no rects. */
  val jsDisabled: MutableSet<Int> = ConcurrentHashMap.newKeySet()
  /** Time the resolver first waited for a WebView's answer. */
  val stale: MutableMap<Int, Long> = ConcurrentHashMap()
  /** WebViews whose expired first answer was already reported. */
  val visible: MutableSet<Int> = ConcurrentHashMap.newKeySet()
  /** Time the resolver last read a push with rects. */
  val durations: MutableMap<Int, Long> = ConcurrentHashMap()

  /** Keeps [push] unless the WebView's document changed since [version] was read. */
  fun injectRects(push: WebViewAgentPush, version: Long) {
    synchronized(this) {
      if ((versions[push.webViewId] ?: 0L) == version) pushes[push.webViewId] = push
    }
  }

  /** Drops the push kept for [webViewId] and retires pushes still in flight for it. */
  fun invalidate(webViewId: Int) {
    synchronized(this) {
      versions[webViewId] = (versions[webViewId] ?: 0L) + 1
      pushes.remove(webViewId)
    }
  }

  /** The push kept for [webViewId] at [nowMs], or null. */
  @Suppress("UNUSED_PARAMETER")
  fun resolveLayout(webViewId: Int, nowMs: Long): WebViewAgentPush? = pushes[webViewId]

  /** Number of rects kept for [webViewId] at [nowMs]. */
  fun countKeptRects(webViewId: Int, nowMs: Long): Int = resolveLayout(webViewId, nowMs)?.rects?.size ?: 0

  fun clear() {
    synchronized(this) {
      pushes.clear(); versions.clear(); urls.clear(); answered.clear()
      jsDisabled.clear(); stale.clear(); visible.clear(); durations.clear()
    }
  }
}
