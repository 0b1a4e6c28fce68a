/*
 * Pairs a list of rectangles with scroll offsets and a millisecond timestamp.
 */
package capture

import android.graphics.RectF

data class TimedRectSample(
    val rects: List<RectF>,
    val scrollX: Int,
    val scrollY: Int,
    val timestampMs: Long
)
