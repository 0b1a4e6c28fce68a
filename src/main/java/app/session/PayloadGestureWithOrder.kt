/*
 * Pairs a timeline gesture payload with an Int order and its rawSessionTimeUs value.
 */
package app.session

internal data class PayloadGestureWithOrder(
    val order: Int,
    val rawSessionTimeUs: Long,
    val gesture: TimelineGesturePayload
)
