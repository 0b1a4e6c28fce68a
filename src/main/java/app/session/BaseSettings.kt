/*
 * Session settings values; every field may be null except the recording and upload flags.
 */
package app.session

import org.json.JSONObject

data class VerifiedSettings(
    val sessionId: String?,
    val recordingEnabled: Boolean,
    val uploadEnabled: Boolean,
    val videoQuality: Int?,
    val logLevel: Int?,
    val rawSettings: JSONObject?
)
