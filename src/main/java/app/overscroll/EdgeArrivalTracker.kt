/*
 * Records, per container, when each of the four edges was first reached, and keeps that time while
 * the edge stays reached. Each update builds a fresh array indexed by BandFlag ordinal, stores it
 * in a weak-keyed map so containers that are no longer referenced drop out, and returns the array.
 */
package app.overscroll

import java.util.WeakHashMap

internal class EdgeArrivalTracker {
  private val edgeArrivalByContainer = WeakHashMap<Any, LongArray>()

  fun updateEdgeArrivals(
    container: Any,
    atTop: Boolean,
    atBottom: Boolean,
    nowMs: Long,
    atLeft: Boolean,
    atRight: Boolean
  ): LongArray {
    val current = edgeArrivalByContainer[container]
    val next = LongArray(BandFlag.entries.size)

    next[BandFlag.TOP.ordinal] = resolveArrival(current, BandFlag.TOP, atTop, nowMs)
    next[BandFlag.BOTTOM.ordinal] = resolveArrival(current, BandFlag.BOTTOM, atBottom, nowMs)
    next[BandFlag.LEFT.ordinal] = resolveArrival(current, BandFlag.LEFT, atLeft, nowMs)
    next[BandFlag.RIGHT.ordinal] = resolveArrival(current, BandFlag.RIGHT, atRight, nowMs)

    edgeArrivalByContainer[container] = next
    return next
  }

  private fun resolveArrival(
    current: LongArray?,
    edge: BandFlag,
    active: Boolean,
    nowMs: Long
  ): Long {
    // An edge that is not reached resets to 0; a reached edge keeps an earlier nonzero time, e.g.
    // stored 1200 with now 1500 stays 1200.
    if (!active) return 0L
    val existing = current?.getOrNull(edge.ordinal) ?: 0L
    return if (existing > 0L) existing else nowMs
  }
}
