package app.session

import org.json.JSONObject

/**
 * Event requesting a settings update with the raw and verified settings.
 *
 * @param verifiedSettings Verified settings model
 */
internal data class SettingsUpdateRequested(
    val rawSettings: JSONObject,
    val verifiedSettings: VerifiedSettings,
    val timestamp: Long = System.currentTimeMillis()
) : UpdateEvent()
