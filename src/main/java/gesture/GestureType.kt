package gesture

/**
 * Names of the gesture type numbers that GestureTracker dispatches, for its debug log.
 */
object GestureType {
    @JvmStatic
    fun nameOf(type: Int): String = when (type) {
        0 -> "TAP"
        1 -> "DOUBLE_TAP"
        2 -> "SWIPE_UP"
        3 -> "SWIPE_DOWN"
        4 -> "SWIPE_LEFT"
        5 -> "SWIPE_RIGHT"
        6 -> "LONG_PRESS"
        10 -> "ORIENTATION"
        11 -> "SCROLL"
        12 -> "SCROLL_POINT"
        else -> type.toString()
    }
}
