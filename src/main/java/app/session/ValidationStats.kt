package app.session

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/**
 * Validation statistics accumulated during a session.
 */
class ValidationStats {
    // Event rejections
    val nullEventRejections = AtomicInteger(0)
    /**
     * Every counter is an AtomicInteger, so it can be incremented from several threads without
     * locking.
     */
    val noSessionRejections = AtomicInteger(0)
    val limitExceededRejections = AtomicInteger(0)
    val nameTooLargeRejections = AtomicInteger(0)

    // Parameter validation
    val paramLimitDrops = AtomicInteger(0)
    val keyTooLargeDrops = AtomicInteger(0)
    val valueTooLargeDrops = AtomicInteger(0)
    val truncatedParamEvents = AtomicInteger(0)

    // Storage
    val serializationFailures = AtomicInteger(0)
    val storageFailures = AtomicInteger(0)
    val fileWriteFailures = AtomicInteger(0)
    val fileWriteRetries = AtomicInteger(0)
    val eventsAdded = AtomicInteger(0)

    /** Return a human-readable summary of non-zero stats, or empty string if none. */
    fun summarize(): String {
        val parts = mutableListOf<String>()
        // Sums the four rejection counters. For example, 2 null-event and 1 limit rejection give
        // "3 events rejected".
        val rejected = nullEventRejections.get() + noSessionRejections.get() +
                limitExceededRejections.get() + nameTooLargeRejections.get()
        if (rejected > 0) parts.add("${rejected} events rejected")
        val paramsDropped = paramLimitDrops.get() + keyTooLargeDrops.get() + valueTooLargeDrops.get()
        if (paramsDropped > 0) parts.add("${paramsDropped} parameters dropped")
        if (serializationFailures.get() > 0) parts.add("${serializationFailures.get()} serialization failures")
        if (fileWriteFailures.get() > 0) parts.add("${fileWriteFailures.get()} file write failures")
        // Only rejections, parameter drops, serialization failures and file write failures appear
        // here. With 3 rejections and 2 key drops the result is "3 events rejected, 2 parameters
        // dropped". If all of these are zero, an empty string is returned.
        return if (parts.isEmpty()) "" else parts.joinToString(", ")
    }

    /** Record a parameter drop by reason. */
    fun recordParameterDrop(reason: String) {
        // An unrecognised reason matches no branch and changes no counter.
        when (reason) {
            "limit" -> paramLimitDrops.incrementAndGet()
            "key_too_large" -> keyTooLargeDrops.incrementAndGet()
            "value_too_large" -> valueTooLargeDrops.incrementAndGet()
        }
    }

    /** Serialize the counters as JSON. */
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("event_rejections", JSONObject().apply {
            put("null_event", nullEventRejections.get())
            put("no_session", noSessionRejections.get())
            put("limit_exceeded", limitExceededRejections.get())
            put("name_too_large", nameTooLargeRejections.get())
            // The total is read again counter by counter. Concurrent increments can therefore make
            // it differ from the sum of the fields just written.
            put("total", nullEventRejections.get() + noSessionRejections.get() +
                    limitExceededRejections.get() + nameTooLargeRejections.get())
        })
        obj.put("parameter_validation", JSONObject().apply {
            put("limit_exceeded", paramLimitDrops.get())
            put("key_too_large", keyTooLargeDrops.get())
            put("value_too_large", valueTooLargeDrops.get())
            put("total_dropped", paramLimitDrops.get() + keyTooLargeDrops.get() + valueTooLargeDrops.get())
            put("events_with_truncated_params", truncatedParamEvents.get())
        })
        obj.put("storage", JSONObject().apply {
            put("serialization_failures", serializationFailures.get())
            put("storage_failures", storageFailures.get())
            put("file_write_failures", fileWriteFailures.get())
            put("file_write_retries", fileWriteRetries.get())
        })
        obj.put("events_successfully_added", eventsAdded.get())
        return obj
    }

    /** Count a failed file write. */
    fun recordFileWriteFailure() {
        fileWriteFailures.incrementAndGet()
    }

    companion object {
        /**
         * Holds no instance until one is set.
         */
        val current = AtomicReference<ValidationStats>()
    }
}
