/*
 * Telemetry event holding a name, raw session time, optional params and activity.
 */
package app.session

internal data class InternalEventLogged(
    val name: String,
    val rawSessionTimeUs: Long,
    val params: Map<String, Any>?,
    val explicitActivity: String?
) : TelemetryEvent()
