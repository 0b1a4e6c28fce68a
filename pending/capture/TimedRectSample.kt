package capture

/**
 * Keeps the rects together with the scroll offset and time they belong to.
 */
internal data class TimedRectSample(
    val rects: List<DomRect>,
    val scrollX: Int,
    val scrollY: Int,
    val timestampMs: Long
)
