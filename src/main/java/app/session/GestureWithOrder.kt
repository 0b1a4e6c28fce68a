/*
 * Pairs a gesture and its recorded fact with an integer ordering position.
 */
package app.session

import gesture.GestureData

internal data class GestureWithOrder(
    val order: Int,
    val gesture: GestureData,
    val fact: GestureRecorded,
)
