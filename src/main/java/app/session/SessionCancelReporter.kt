/*
 * Publishes each session-cancel event to a shared flow. When an analytics logger is present, it
 * also sends the event as an analytics event named by its subtype. The logger's template and
 * params are copied before sending and put back afterwards, so each report starts from the same
 * logger state and leaves none of its keys behind. Exceptions thrown while building or sending the
 * analytics event are swallowed; the flow emit runs before the try and is not covered by it.
 */
package app.session

import kotlinx.coroutines.flow.MutableSharedFlow

internal class SessionCancelReporter(
    val analytics: SdkEventLogger?,
) {
    /**
     * With no replay, only collectors already subscribed receive an event. Up to 10 events are
     * buffered for slow collectors before emit suspends. With no collectors, emit returns at once
     * and the event is lost.
     */
    val events = MutableSharedFlow<SessionCancelEvent>(
        replay = 0,
        extraBufferCapacity = 10
    )

    suspend fun reportCancelEvent(event: SessionCancelEvent) {
        // Runs outside the try, so collectors get the event even when the analytics code below
        // throws.
        events.emit(event)
        // Taken before the branches overwrite the #event# placeholder and add keys; toMap makes a
        // separate copy, which the finally block uses to restore the params.
        val template = analytics?.eventTemplate
        val params = analytics?.params?.toMap()
        try {
            analytics?.run {
                // Each handled subtype fills #event# with its own name. Any other subtype falls to
                // the empty branch and sends nothing.
                when (event) {
                    is SessionRequestedEvent -> {
                        this@run.eventTemplate = this@run.eventTemplate.replace("#event#", "session_cancel_requested")
                        this@run.putString("local_session_id", event.localSessionId)
                            .putString("cancel_reason", event.reason.name)
                            .putInt("cancel_reason_code", event.reason.code)
                            .putString("trigger", event.trigger::class.java.simpleName)
                            .putString("timestamp", event.timestamp.toString())
                            .send(1)

                    }
                    is SessionSucceeded -> {
                        this@run.eventTemplate = this@run.eventTemplate.replace("#event#", "session_cancel_succeeded")
                        // backend_session_id is added only when the event carries one; the other
                        // keys are always present.
                        val logger = this@run.putString("local_session_id", event.localSessionId)
                            .putString("cancel_reason", event.reason.name)
                            .putInt("cancel_reason_code", event.reason.code)
                            .putString("duration_ms", event.durationMs.toString())
                            .putString("timestamp", event.timestamp.toString())
                        (event.backendSessionId?.let { logger.putString("backend_session_id", it) } ?: logger)
                            .send(1)

                    }
                    is Failed -> {
                        this@run.eventTemplate = this@run.eventTemplate.replace("#event#", "session_cancel_failed")
                        // Every Failed field except retry data is nullable, so each key is added
                        // only when its value is non-null, reassigning logger to the returned
                        // chain.
                        var logger: SdkEventLogger = this@run
                        event.localSessionId?.let { logger = logger.putString("local_session_id", it) }
                        event.backendSessionId?.let { logger = logger.putString("backend_session_id", it) }
                        event.reason?.let {
                            logger = logger
                                .putString("cancel_reason", it.name)
                                .putInt("cancel_reason_code", it.code)
                        }
                        // The error key appears only when an error text exists; retry_count is
                        // always added, defaulting to 0.
                        val withRetry = (event.error?.let { logger.putString("error", it) } ?: logger)
                            .putInt("retry_count", event.retryCount)
                        withRetry.putString("retryable", "" + event.retryable)
                        withRetry.putString("timestamp", event.timestamp.toString())
                            .send(2)
                    }
                    is SkippedResult -> {
                        this@run.eventTemplate = this@run.eventTemplate.replace("#event#", "session_cancel_skipped")
                        // message is added only when non-null; skip_reason and timestamp are
                        // always sent.
                        val logger = this@run.putString("skip_reason", event.reason)
                            .putString("timestamp", event.timestamp.toString())
                        (event.message?.let { logger.putString("message", it) } ?: logger)
                            .send(1)
                    }
                    is AlreadyInProgress -> {
                        this@run.eventTemplate = this@run.eventTemplate.replace("#event#", "session_cancel_already_in_progress")
                        this@run.putString("local_session_id", event.localSessionId)
                            .putString("timestamp", event.timestamp.toString())
                            .send(4)
                    }
                    else -> {}
                }
            }
        } catch (_: Exception) {
        } finally {
            // Runs even after a swallowed exception, so a half-built event never leaks its
            // template into the next report.
            template?.let { analytics?.eventTemplate = it }
            // Clearing and refilling from the snapshot removes every key added for this event and
            // restores any value it overwrote.
            params?.let { analytics?.params?.run { clear(); putAll(it) } }
        }
    }
}
