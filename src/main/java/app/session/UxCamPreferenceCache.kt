package app.session

import android.content.SharedPreferences
import org.json.JSONArray

/**
 * The backend session ids verified on this device, oldest first, kept in the SDK's preferences;
 * the debug log (LogEntryFactory) names the one before the current session.
 */
internal class UxCamPreferenceCache(private val prefs: SharedPreferences) {
    val backendSessionIds: List<String>
        get() {
            val stored = JSONArray(prefs.getString(BACKEND_SESSION_IDS, null) ?: "[]")
            return List(stored.length()) { stored.getString(it) }
        }

    /** Appends [backendSessionId] unless it is already the latest. */
    fun addBackendSessionId(backendSessionId: String) {
        val ids = backendSessionIds
        if (ids.lastOrNull() == backendSessionId) return
        prefs.edit().putString(BACKEND_SESSION_IDS, JSONArray(ids + backendSessionId).toString()).apply()
    }

    companion object {
        @Volatile
        @JvmField
        var instance: UxCamPreferenceCache? = null

        private const val BACKEND_SESSION_IDS = "backend_session_ids"
    }
}
