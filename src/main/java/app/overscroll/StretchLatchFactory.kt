/*
 * Chooses which edges of a scroll container to latch as stretching and packages them with a copy
 * of its bounds. Below API 31 it returns null. Otherwise an edge qualifies when its axis is not
 * explicitly non-live and the edge is reached, and when motion is steady, began within 500 ms, or
 * the edge was reached within 500 ms.
 */
package app.overscroll

import android.graphics.RectF
import android.os.Build

internal object StretchLatchFactory {
  fun buildStretchLatch(
    state: ScrollContainerState,
    motionState: SampleStrategy,
    nowMs: Long,
    residualAllowancePx: Float
  ): StretchWindowLatch? {
    if (Build.VERSION.SDK_INT < 31) {
      return null
    }

    val anchors = buildSet {
      BandFlag.entries.forEach { edge ->
        if (when (edge.orientation) {
            // A null live flag counts as possibly live; only an explicit false skips that axis.
            Orientation.VERTICAL -> state.liveVertical == false
            Orientation.HORIZONTAL -> state.liveHorizontal == false
          }
        ) {
          return@forEach
        }

        val active = when (edge) {
          BandFlag.TOP -> state.atTop
          BandFlag.BOTTOM -> state.atBottom
          BandFlag.LEFT -> state.atLeft
          BandFlag.RIGHT -> state.atRight
        }
        if (!active) {
          return@forEach
        }

        if (!motionState.steady && nowMs - motionState.startMs > 500L) {
          val arrivalAt = state.edgeArrivalMs.getOrNull(edge.ordinal) ?: 0L
          if (arrivalAt <= 0L || nowMs - arrivalAt > 500L) {
            return@forEach
          }
        }

        add(edge)
      }
    }

    return if (anchors.isEmpty()) {
      null
    } else {
      // The bounds are copied, so later edits to the state's RectF do not move the latch.
      StretchWindowLatch(
        containerBounds = RectF(state.bounds),
        anchors = anchors,
        residualAllowancePx = residualAllowancePx
      )
    }
  }
}
