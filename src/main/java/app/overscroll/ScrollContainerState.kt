/*
 * Holds one snapshot of a scroll container: its bounds, which edges it touches, the per-edge
 * arrival times and nullable live-scroll flags for each axis.
 */
package app.overscroll

import android.graphics.RectF

internal data class ScrollContainerState(
  val bounds: RectF,
  val atTop: Boolean,
  val atBottom: Boolean,
  val edgeArrivalMs: LongArray,
  val atLeft: Boolean,
  val atRight: Boolean,
  val liveVertical: Boolean?,
  val liveHorizontal: Boolean?
) {
  // The arrival times are compared and hashed by content, not by array identity.
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is ScrollContainerState) {
      return false
    }
    return bounds == other.bounds &&
      atTop == other.atTop &&
      atBottom == other.atBottom &&
      atLeft == other.atLeft &&
      atRight == other.atRight &&
      edgeArrivalMs.contentEquals(other.edgeArrivalMs) &&
      liveVertical == other.liveVertical &&
      liveHorizontal == other.liveHorizontal
  }

  override fun hashCode(): Int {
    // Fields are mixed in the same set equals compares, so equal states hash alike; a null live
    // flag adds 0, matching equals, where two nulls are equal.
    var result = bounds.hashCode()
    result = 31 * result + atTop.hashCode()
    result = 31 * result + atBottom.hashCode()
    result = 31 * result + atLeft.hashCode()
    result = 31 * result + atRight.hashCode()
    result = 31 * result + edgeArrivalMs.contentHashCode()
    result = 31 * result + (liveVertical?.hashCode() ?: 0)
    result = 31 * result + (liveHorizontal?.hashCode() ?: 0)
    return result
  }
}
