/*
 * Holds one log record with its device, session and app details, and turns it into a JSON string
 * through toString.
 */
package app.session

import org.json.JSONObject

data class LogEvent(
    val date: String,
    val tag: String,
    val deviceID: String,
    val logLevel: String,
    val timeline: Float,
    val screen: String,
    val lastSessionID: String,
    val sessionID: String,
    val params: JSONObject,
    val time: Long,
    val platform: Int = 1,
    val sdkVersion: String = "3.10.8",
    val osVersion: String,
    val deviceModel: String,
    val appVersion: String,
    val appPackage: String,
) {
    /**
     * Builds a new JSONObject on each call. lastSessionID is never written. osVersion is stored
     * under "os" and appPackage under "bundleIdentifier", so the JSON keys do not all match the
     * property names.
     */
    override fun toString(): String {
        val json = JSONObject()
        json.put("date", date)
        json.put("timeline", timeline)
        json.put("logLevel", logLevel)
        json.put("tag", tag)
        json.put("params", params)
        json.put("deviceID", deviceID)
        json.put("sessionID", sessionID)
        json.put("screen", screen)
        json.put("platform", platform)
        json.put("sdkVersion", sdkVersion)
        json.put("deviceModel", deviceModel)
        json.put("time", time)
        json.put("appVersion", appVersion)
        json.put("os", osVersion)
        json.put("bundleIdentifier", appPackage)
        return json.toString()
    }
}
