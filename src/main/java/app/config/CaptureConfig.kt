package app.config

import java.util.concurrent.CopyOnWriteArrayList

class CaptureConfig {
    var appVersion: String? = null
    var buildId: String? = null
    var locale: String? = null
    internal var tags: Map<String, Any> = emptyMap()
    var batchSize: Int = 30
    var flushInterval: Int = 20
    var queueLimit: Int = 50
    var maxBytes: Int = 1000
    var maxRecords: Int = 500
    var maxAttempts: Int = 10

    private val filters = CopyOnWriteArrayList<CaptureFilter>()

    /**
     * Runs [record] through the registered filters. Returns null when a filter drops it or its
     * message is blank. [callback] receives any error thrown while filtering.
     */
    fun applyFilters(record: CaptureRecord, callback: ((Throwable) -> Unit)?): CaptureRecord? {
        // Blank messages are dropped even when no filters are registered.
        var filtered = record
        if (filters.isEmpty()) {
            return if (filtered.message.isBlank()) null else filtered
        }
        try {
            // Iteration uses the list's snapshot, so filters added or removed during a pass do not
            // affect it.
            for (f in filters) {
                filtered = f.onCapture(filtered) ?: return null
            }
            if (filtered.message.isBlank()) return null
            return filtered
        } catch (t: Throwable) {
            callback?.invoke(t)
            return null
        }
    }
}
