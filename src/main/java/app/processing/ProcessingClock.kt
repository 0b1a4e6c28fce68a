package app.processing

/** Session time as frame processing reads it. */
interface ProcessingClock {
    val isActive: Boolean
    val elapsedSeconds: Float
}
