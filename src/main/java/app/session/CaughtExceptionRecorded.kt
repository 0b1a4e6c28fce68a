/*
 * Telemetry event that pairs a caught exception's JSON payload with its raw session time.
 */
package app.session

import org.json.JSONObject

data class CaughtExceptionRecorded(
    val rawSessionTimeUs: Long,
    val payload: JSONObject
) : TelemetryEvent()
