package app.overscroll

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide totals of the frames that remapped WebView rects for stretch, and of those rects.
 */
internal object StretchTotals {
  val frames = AtomicInteger(0)
  val rects = AtomicLong(0L)
}
