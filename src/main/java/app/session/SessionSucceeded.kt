/*
 * Cancel event that records a session's ids, reason and duration, stamped with the wall-clock time
 * at which it was created.
 */
package app.session

internal data class SessionSucceeded private constructor(
    val localSessionId: String,
    val backendSessionId: String?,
    val reason: CancelReason,
    val durationMs: Long,
    val timestamp: Long,
) : SessionCancelEvent() {
    /**
     * This is the only non-private constructor. It fills timestamp from
     * System.currentTimeMillis(), so callers cannot supply their own time.
     */
    internal constructor(
        localSessionId: String,
        backendSessionId: String?,
        reason: CancelReason,
        durationMs: Long,
    ) : this(
        localSessionId = localSessionId,
        backendSessionId = backendSessionId,
        reason = reason,
        durationMs = durationMs,
        timestamp = System.currentTimeMillis(),
    )

    override fun toString(): String =
        "Succeeded(localSessionId=$localSessionId, backendSessionId=$backendSessionId, reason=$reason, " +
            "durationMs=$durationMs, timestamp=$timestamp)"
}
