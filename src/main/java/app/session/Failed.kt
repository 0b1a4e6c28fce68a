/*
 * Describes a failed session cancel. The ids, reason and error may be null, and timestamp defaults
 * to construction time.
 */
package app.session

data class Failed(
    val localSessionId: String?,
    val backendSessionId: String?,
    val reason: CancelReason?,
    val error: String?,
    val retryCount: Int = 0,
    val retryable: Boolean,
    val timestamp: Long = System.currentTimeMillis()
) : SessionCancelEvent()
