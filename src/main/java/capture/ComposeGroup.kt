package capture

import android.graphics.RectF

/**
 * The occlusion rects found for one WebView ([id]) in one frame, with the scroll they were
 * measured at. [fallback] marks a group reused from an earlier result.
 */
data class ComposeGroup(
    val id: Int,
    val rects: List<RectF>,
    val url: String?,
    val scrollX: Int,
    val scrollY: Int,
    val timestampMs: Long,
    val fallback: Boolean,
    val samples: List<TimedRectSample> = emptyList(),
)
