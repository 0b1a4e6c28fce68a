package app.session

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal class CancelRegistry(context: Context) {

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("uxcam_cancel_registry", Context.MODE_PRIVATE)

    /**
     * Loads the stored map of cancelled local session ids to their counts.
     * Returns an empty map when nothing is stored or the stored data can't be parsed.
     */
    fun loadCancelledSessions(): LinkedHashMap<String, Int> {
        val json = prefs.getString(CANCELLED_KEY, null) ?: return LinkedHashMap()
        return try {
            val obj = JSONObject(json)
            val map = LinkedHashMap<String, Int>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getInt throws on a non-numeric value, which discards the whole stored map, not
                // just that entry.
                map[key] = obj.getInt(key)
            }
            map
        } catch (e: Exception) {
            LinkedHashMap()
        }
    }

    /**
     * Persists the cancelled session map.
     * Uses commit() so the write happens synchronously.
     */
    fun saveCancelledSessions(map: LinkedHashMap<String, Int>) {
        val obj = JSONObject()
        for ((sessionId, retries) in map) {
            obj.put(sessionId, retries)
        }
        // The whole map replaces the stored value, so entries missing from it are removed;
        // commit's result is ignored.
        prefs.edit().putString(CANCELLED_KEY, obj.toString()).commit()
    }

    companion object {
        private const val CANCELLED_KEY = "cancelled_local_sessions"
    }
}
