/*
 * Telemetry event that pairs a gesture id with a content name.
 */
package app.session

data class GestureScreenActionNamed(
    val gestureId: Long,
    val contentName: String
) : TelemetryEvent()
