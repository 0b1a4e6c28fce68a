package app.session

/**
 * A frame captured for a screen context; FactStore keeps the earliest capture per context id.
 */
data class CaptureEvent(
    val contextId: Long,
    val timestampMs: Long,
    val captureTimestampNs: Long,
) : TelemetryEvent()
