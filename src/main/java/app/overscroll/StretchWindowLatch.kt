/*
 * Carries a container's bounds, its stretching edges and extra padding in pixels.
 */
package app.overscroll

import android.graphics.RectF

data class StretchWindowLatch(
  val containerBounds: RectF,
  val anchors: Set<BandFlag>,
  val residualAllowancePx: Float
)
