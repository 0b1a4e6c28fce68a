package app.session

/**
 * Which screen action snapshot GestureTracker.buildSnapshot takes for a touch source: touch-down
 * (1) takes the full one, a refresh on a new raw touch (2) one tagged with the latest screen name,
 * and the re-check after the tap timeout (3) the light one (views only).
 */
internal enum class SnapshotMode {
    FULL,
    SCREEN_TAGGED,
    LIGHT;

    companion object {
        /** The ordinal of the mode of a touch source; an unknown source takes the light mode. */
        @JvmStatic
        fun ordinalOf(source: Int): Int = when (source) {
            1 -> FULL.ordinal
            2 -> SCREEN_TAGGED.ordinal
            else -> LIGHT.ordinal
        }
    }
}
