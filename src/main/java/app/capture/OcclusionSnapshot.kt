package app.capture

import android.os.SystemClock
import capture.BandInfo
import capture.ComposeGroup
import kotlin.jvm.Transient

/**
 * Occlusion state captured together with a frame.
 */
data class OcclusionSnapshot(
    /** Per-root occlusion rects. */
    val roots: List<OcclusionRootSnapshot>,
    val composeRects: List<ComposeRectSnapshot>? = null,
    /** Uptime ms recorded when the snapshot was captured. */
    val capturedAtMs: Long = SystemClock.uptimeMillis(),
    val scrollSnapshot: ScrollDelta? = null,
    val webViewRects: List<ComposeGroup>? = null,
    /** WebView content size. */
    val contentWidth: Float = 0f,
    val contentHeight: Float = 0f,
    val webViewScreenBands: List<BandInfo>? = null
) {
    /**
     * Declared outside the constructor, so it is excluded from equals, hashCode, copy and
     * toString. It is also skipped by Java serialization.
     */
    @Transient
    var visibleIds: Set<Int> = emptySet()
}
