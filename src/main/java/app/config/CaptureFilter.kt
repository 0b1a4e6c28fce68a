package app.config

/**
 * One step of CaptureConfig.applyFilters: returns the record to pass on, possibly changed, or null
 * to drop it.
 */
fun interface CaptureFilter {
    fun onCapture(record: CaptureRecord): CaptureRecord?
}
