/*
 * Maps positions through a damped stretch measured against a container's extent, and widens a
 * rectangle to cover where its edges can land while containers stretch. unionStretchBounds sends
 * each latched window's anchored edges through dampedStretch, pads the result and only ever grows
 * the rectangle outward.
 */
package app.overscroll

import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object StretchGeometry {
  /**
   * Converts value to a fraction of extent from start, bends that fraction by a rational function
   * of damping and maps it back; a zero or negative extent returns value unchanged.
   */
  fun dampedStretch(value: Float, start: Float, extent: Float, damping: Float): Float {
    if (extent <= 0f) {
      return value
    }

    var linear = (value - start) / extent
    val threshold = 1f / (abs(damping) + 1f)
    val offset = threshold - 1f
    // E.g. damping 0.032 and fraction 0.5: scaled is 0.0112, the numerator is 0.532512, the
    // denominator is about 1.02116, so 0.5 maps to about 0.5215.
    if (damping > 0f) {
      val scaled = linear * 0.7f * damping
      val dampedOvershoot = -((-linear * damping * damping - 2f * linear * damping - linear) /
        (scaled * damping + (damping * 0.3f + 1f) + scaled))
      if (dampedOvershoot <= 1f) {
        return extent * dampedOvershoot + start
      }

      // Threshold is below 1 here, so an overshoot above 1 is raised by 1 minus threshold, about
      // 0.031 for damping 0.032.
      if (dampedOvershoot >= threshold) {
        val canonicalOvershoot = dampedOvershoot - offset
        return extent * canonicalOvershoot + start
      }
    }

    // With damping -0.032 a fraction of 0.5 maps to about 0.4785; a negative result is pushed
    // further down by 1 minus threshold.
    if (damping < 0f) {
      val scaled = linear * 0.7f * damping
      val undershoot = (1.3f * linear * damping +
        (damping * 0.3f * damping - 0.3f * linear * damping * damping) - damping - linear) /
        (scaled * damping - scaled - 0.7f * damping * damping + damping - 1f)
      linear = when {
        undershoot >= 0f -> undershoot
        else -> undershoot + offset
      }
    }

    return extent * linear + start
  }

  /**
   * Returns the input instance itself when there are no windows or no edge widens it; otherwise a
   * new RectF.
   */
  fun unionStretchBounds(bounds: RectF, windows: List<StretchWindowLatch>): RectF {
    if (windows.isEmpty()) {
      return bounds
    }

    var left = bounds.left
    var top = bounds.top
    var right = bounds.right
    var bottom = bounds.bottom
    var changed = false

    windows.forEach { window ->
      val container = window.containerBounds
      window.anchors.forEach { edge ->
        val isVertical = edge.orientation == Orientation.VERTICAL
        val extent = if (isVertical) container.height() else container.width()
        if (extent <= 0f) {
          return@forEach
        }

        val start = if (isVertical) container.top else container.left
        val originalStart = if (isVertical) bounds.top else bounds.left
        val originalEnd = if (isVertical) bounds.bottom else bounds.right
        // Positive anchors pad only the larger stretched edge and negative ones only the smaller,
        // so padding follows the stretch direction.
        val damping = if (edge.positive) 0.032f else -0.032f
        val stretchedStart = dampedStretch(originalStart, start, extent, damping)
        val stretchedEnd = dampedStretch(originalEnd, start, extent, damping)
        // Padding is the larger of 0.3% of the extent and the window's allowance, e.g. extent 1000
        // with allowance 2 gives 3.
        val safeInset = max(extent * 0.003f, window.residualAllowancePx)
        val minEdge = min(stretchedStart, stretchedEnd) - if (edge.positive) 0f else safeInset
        val maxEdge = max(stretchedStart, stretchedEnd) + if (edge.positive) safeInset else 0f

        if (isVertical) {
          if (minEdge < top) {
            top = minEdge
            changed = true
          }
          if (maxEdge > bottom) {
            bottom = maxEdge
            changed = true
          }
        } else {
          if (minEdge < left) {
            left = minEdge
            changed = true
          }
          if (maxEdge > right) {
            right = maxEdge
            changed = true
          }
        }
      }
    }

    return if (changed) {
      RectF(left, top, right, bottom)
    } else {
      bounds
    }
  }
}
