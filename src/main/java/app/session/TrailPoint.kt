package app.session

/**
 * One scroll point of a gesture's trail, as GestureSnapshot keeps it.
 */
internal data class TrailPoint(
    val gesture: Int,
    val timeSeconds: Float,
    val x: Int,
    val y: Int,
)
