/*
 * Telemetry event that pairs a raw session timestamp with an ANR's JSON payload.
 */
package app.session

import org.json.JSONObject

data class AnrRecorded(
    val rawSessionTimeUs: Long,
    val payload: JSONObject
) : TelemetryEvent()
