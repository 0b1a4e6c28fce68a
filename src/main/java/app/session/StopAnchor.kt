/*
 * Records a session stop: monotonic nanoseconds, relative milliseconds, local id, and start and
 * stop wall-clock times.
 */
package app.session

data class StopAnchor(
    val monotonicNs: Long,
    val relativeMs: Long,
    val localSessionId: String,
    val startWallClockMs: Long,
    val stopWallClockMs: Long
)
