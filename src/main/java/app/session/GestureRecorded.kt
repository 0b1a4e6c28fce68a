/*
 * Telemetry event that pairs a gesture id and snapshot with its raw session time and an ignored
 * flag.
 */
package app.session

internal data class GestureRecorded(
    val gestureId: Long,
    val snapshot: GestureSnapshot,
    val rawSessionTimeUs: Long,
    val isIgnored: Boolean,
) : TelemetryEvent()
