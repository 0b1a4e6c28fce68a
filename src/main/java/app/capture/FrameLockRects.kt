/*
 * Maps each of a band's document-space rects to screen space, widens it by the band's stretch
 * window if any, and clips it to the band's screen rect. computeRectInfos chains documentToScreen,
 * StretchGeometry and intersect per rect. buildOutcome keeps only the clipped results and packs
 * them with the band's scroll and capture time.
 */
package app.capture

import android.graphics.Rect
import android.graphics.RectF
import capture.BandInfo
import capture.ComposeGroup
import kotlin.math.max
import kotlin.math.min
import app.overscroll.StretchGeometry
import app.overscroll.StretchWindowLatch

/**
 * Returns the overlap, or null when empty; rects that only share an edge give null, while
 * (0,0,10,10) against (5,5,20,20) gives (5,5,10,10).
 */
fun intersect(rect: RectF, clip: RectF): RectF? {
        val left = max(rect.left, clip.left)
        val top = max(rect.top, clip.top)
        val right = min(rect.right, clip.right)
        val bottom = min(rect.bottom, clip.bottom)
        return if (left < right && top < bottom) RectF(left, top, right, bottom) else null
    }

fun computeRectInfos(band: BandInfo): List<WebViewProjectedRect> {
        val rects = band.rects
        if (rects == null) return emptyList()
        val clip = RectF(band.screenRect)
        // At most one latch is passed on, taken from the band's stretch window.
        val anchors: List<StretchWindowLatch> = band.stretchWindow?.let { listOf(it) } ?: emptyList()
        return rects.map { doc ->
            val clipped = documentToScreen(doc, band.screenRect, band.scrollX, band.scrollY)
            // Apply the stretch bounds before the clip so the overscroll displacement survives it.
            val stretch = StretchGeometry.unionStretchBounds(clipped, anchors)
            // True only when unionStretchBounds returned a different object than the translated
            // rect.
            val stretched = stretch !== clipped
            WebViewProjectedRect(
                documentRect = doc,
                clippedScreenRect = intersect(stretch, clip),
                projectedScreenRect = stretch,
                translatedScreenRect = clipped,
                stretched = stretched,
            )
        }
    }

fun buildOutcome(band: BandInfo): ComposeGroup? {
        val rects = band.rects
        if (rects == null || rects.isEmpty()) return null
        val infos = computeRectInfos(band)
        val visible = infos.mapNotNull { it.clippedScreenRect }
        // A band whose rects all fall outside its screen rect yields null, just as one with no
        // rects.
        if (visible.isEmpty()) return null
        return ComposeGroup(
            id = band.webViewId,
            rects = visible,
            url = null,
            scrollX = band.scrollX,
            scrollY = band.scrollY,
            timestampMs = band.capturedAtMs,
            false,
        )
    }

fun documentToScreen(
    documentRect: RectF,
    webViewScreen: Rect,
    scrollX: Int,
    scrollY: Int,
): RectF {
    // Adds the view's screen origin and subtracts scroll: view left 100, document left 30, scrollX
    // 20 gives screen left 110.
    return RectF(
        webViewScreen.left + documentRect.left - scrollX,
        webViewScreen.top + documentRect.top - scrollY,
        webViewScreen.left + documentRect.right - scrollX,
        webViewScreen.top + documentRect.bottom - scrollY,
    )
}
