/*
 * One moment read on three clocks, alongside a local session id.
 */
package app.session

data class RecordingAnchor(
    val monotonicNs: Long,
    val realtimeMs: Long,
    val localSessionId: String,
    val wallClockMs: Long,
)
