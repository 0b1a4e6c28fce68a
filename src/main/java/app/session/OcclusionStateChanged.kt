/*
 * Telemetry event that records an occlusion action at a raw session time, with its source, type,
 * target, optional screen and exclusions.
 */
package app.session

data class OcclusionStateChanged(
    val rawSessionTimeUs: Long,
    val action: OcclusionAction,
    val source: String,
    val type: String,
    val target: String,
    val screenName: String?,
    val exclusions: List<String>,
) : TelemetryEvent()
