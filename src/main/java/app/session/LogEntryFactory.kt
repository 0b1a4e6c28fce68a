/*
 * Builds a LogEvent for a tag, level and optional data map from state read at call time. That
 * state is the backend session from the lifecycle manager, the session clock, the configured app
 * key, device and app version details, and the backend session id stored before the current one.
 * The preference cache is created from shared preferences on first use when no instance is set.
 */
package app.session

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import device.DeviceUtils
import app.session.BackendSessionStore

internal class LogEntryFactory(private val context: Context) {

    fun buildEntry(tag: String, logLevel: String, data: Map<*, *>?): LogEvent {
        val lifecycleStatus = LifecycleManager.instance?.getStatus()
        val backendSessionId = lifecycleStatus?.backendSessionId
        val entryTimeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val appKey = DeviceUtils.generateUniqueId(context)
        ServiceContainer.getInstance()
        // Integer division first turns microseconds into whole milliseconds, and the float
        // division then gives seconds, so the sub-millisecond part is dropped: 2,345,678 µs
        // becomes 2345 ms, which becomes 2.345 s.
        val currentSessionTimeMs: Float = ServiceContainer.getInstance().sessionClock().elapsedMicros() / 1000L / 1000.0F
        val userAppKey = ServiceContainer.getInstance().getConfigHolder().config.appKey
        // A missing backend session is sent as an empty string rather than null.
        val userSessionId: String = backendSessionId ?: ""
        if (UxCamPreferenceCache.instance == null) {
            val sharedPreferences = context.getSharedPreferences("UXCamPreferences", 0)
            UxCamPreferenceCache.instance = UxCamPreferenceCache(sharedPreferences)
        }
        val uxcamPreferences = UxCamPreferenceCache.instance!!
        // The id stored just before the current backend session id, or the last stored id if it is not found.
        var index = uxcamPreferences.backendSessionIds.size - 1
        val previousBackendSessionId: String
        if (backendSessionId != null) {
            var found = false
            var i = 0
            // The loop does not break, so with duplicate ids the last match wins. With ids [a, b,
            // c], id b gives a, an unknown id gives c, and no id also gives c.
            while (i < uxcamPreferences.backendSessionIds.size) {
                if (uxcamPreferences.backendSessionIds[i] == backendSessionId) {
                    index = i
                    found = true
                }
                i++
            }
            // Empty when there is no earlier id (the list is empty or the match is the first).
            previousBackendSessionId = if (found) {
                uxcamPreferences.backendSessionIds.getOrElse(index - 1) { "" }
            } else {
                uxcamPreferences.backendSessionIds.getOrElse(index) { "" }
            }
        } else {
            previousBackendSessionId = uxcamPreferences.backendSessionIds.getOrElse(index) { "" }
        }
        // A null map still yields an empty JSON object, so the event always carries a data object.
        val jsonData: JSONObject = if (data != null) {
            JSONObject(data)
        } else {
            JSONObject()
        }
        val currentTimeMillis = System.currentTimeMillis()
        val deviceInfo = Build.VERSION.RELEASE
        val deviceModel = Build.MODEL
        val currentStatus = BackendSessionStore.versionInfo(context)
        // The first element of the version pair is cast to String and sent as the app version, so
        // a non-String value makes this cast throw.
        val simpleSessionId: String = currentStatus.first as String
        val packageName: String = context.packageName
        return LogEvent(
            entryTimeStamp, tag, appKey, logLevel,
            currentSessionTimeMs, userAppKey, previousBackendSessionId,
            userSessionId, jsonData, currentTimeMillis, osVersion = deviceInfo,
            deviceModel = deviceModel, appVersion = simpleSessionId, appPackage = packageName
        )
    }
}
