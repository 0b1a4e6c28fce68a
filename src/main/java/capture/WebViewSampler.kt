/*
 * Finds WebViews in a view tree and reads each visible one's screen bounds and scroll offsets,
 * plus a stretch latch when an edge tracker is given. It then joins these geometry samples with
 * the latest agent push for each WebView to build BandInfo values. Control runs from
 * collectWebViews to sampleWebViews, then to toGeometrySamples, which calls buildSample once per
 * sample. The identityHashCode id is the key that links a sample to its push.
 */
package capture

import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.overscroll.EdgeArrivalTracker
import app.overscroll.GeometryDefaults
import app.overscroll.ScrollContainerState
import app.overscroll.StretchLatchFactory
import app.overscroll.StretchWindowLatch

/**
 * Walks the tree depth first and stops at a WebView, so its own children are never searched and a
 * WebView nested inside another is skipped.
 */
internal fun collectWebViews(view: View, out: MutableList<in WebView>) {
    if (view is WebView) {
        out += view
        return
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            collectWebViews(view.getChildAt(i), out)
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
// SAMPLING
// ═══════════════════════════════════════════════════════════════════════════

internal fun buildSample(
    webViewId: Int,
    screenRect: Rect,
    scrollX: Int,
    scrollY: Int,
    push: WebViewAgentPush?,
    nowMs: Long,
    stretchWindow: StretchWindowLatch?,
): BandInfo = BandInfo(
    webViewId = webViewId,
    screenRect = screenRect,
    scrollX = scrollX,
    scrollY = scrollY,
    rects = push?.rects,
    capturedAtMs = nowMs,
    seq = push?.seq,
    scaleFactor = push?.k,
    visualScale = push?.geometry?.scale,
    stretchWindow = stretchWindow,
)

/**
 * Output keeps input order and size, and every BandInfo gets the same nowMs; a null push leaves
 * rects, seq, scaleFactor and visualScale null.
 */
internal fun toGeometrySamples(
    samples: List<WebViewGeometrySample>,
    latestPush: (Int) -> WebViewAgentPush?,
    nowMs: Long,
): List<BandInfo> = samples.map { sample ->
    buildSample(
        sample.webViewId,
        sample.screenRect,
        sample.scrollX,
        sample.scrollY,
        latestPush(sample.webViewId),
        nowMs,
        sample.stretchWindow,
    )
}

internal fun sampleWebViews(
    webViews: List<WebView>,
    edgeArrivals: EdgeArrivalTracker? = null,
    nowMs: Long = SystemClock.uptimeMillis(),
): List<WebViewGeometrySample> {
    if (webViews.isEmpty()) return emptyList()

    // One buffer is reused for every getLocationOnScreen call, since each call overwrites both
    // slots.
    val tmp = IntArray(2)
    return buildList(webViews.size) {
        for (webView in webViews) {
            // Hidden or zero-size WebViews produce no sample, so the result can be shorter than
            // the input.
            if (!webView.isShown || webView.width <= 0 || webView.height <= 0) continue

            webView.getLocationOnScreen(tmp)
            val screenRect = Rect(
                tmp[0],
                tmp[1],
                tmp[0] + webView.width,
                tmp[1] + webView.height,
            )
            // The identity hash of the instance is the key that latestPush is looked up by; it is
            // not guaranteed to be unique across distinct objects.
            val webViewId = System.identityHashCode(webView)
            val scrollX = webView.scrollX
            val scrollY = webView.scrollY

            // Without a tracker, no edge state is read and the sample carries a null stretch
            // window.
            val stretchWindow = if (edgeArrivals != null) {
                // canScrollVertically(-1) is false at the top edge, so atTop is true there; the
                // other three directions follow the same pattern.
                val atTop = !webView.canScrollVertically(-1)
                val atBottom = !webView.canScrollVertically(1)
                val atLeft = !webView.canScrollHorizontally(-1)
                val atRight = !webView.canScrollHorizontally(1)
                val container = ScrollContainerState(
                    bounds = RectF(screenRect),
                    atTop = atTop,
                    atBottom = atBottom,
                    edgeArrivalMs = edgeArrivals.updateEdgeArrivals(
                        container = webView,
                        atTop = atTop,
                        atBottom = atBottom,
                        nowMs = nowMs,
                        atLeft = atLeft,
                        atRight = atRight,
                    ),
                    atLeft,
                    atRight,
                    null,
                    null,
                )
                val physicalGeometry = GeometryDefaults.current()
                // Three times the display density; 0 if the density cannot be read.
                val diagPx = try {
                    val d = webView.resources.displayMetrics.density
                    3f * d
                } catch (_: Throwable) {
                    0f
                }
                // With a density of 2.75, diagPx is 8.25; the latch is built from the container
                // state, the current geometry defaults and the same nowMs.
                StretchLatchFactory.buildStretchLatch(container, physicalGeometry, nowMs, diagPx)
            } else {
                null
            }

            add(
                WebViewGeometrySample(
                    webViewId,
                    screenRect,
                    scrollX,
                    scrollY,
                    stretchWindow,
                ),
            )
        }
    }
}
