package app.session

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** The SDK's own preferences ("UXCamPreferences"), where the verify responses are cached. */
class SharedPrefsWriter(context: Context) {
    private val prefs = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    /** 0 when the key was never written. */
    fun getInt(key: String): Int = prefs.getInt(key, 0)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    val sharedPreferences: SharedPreferences get() = prefs

    /** Bytes uploaded over mobile data this month, as UploadPolicyChecker's quota reads them. */
    fun setMobileDataUsedSize(size: Long) {
        prefs.edit().putLong("mobile_data_used_size", size).apply()
    }

    /**
     * Backend session ids waiting for a cancel call, each with its cancel reason (ModularFileUploader
     * marks one already being cancelled with -2). Empty when nothing is stored or it can't be read.
     */
    fun getCancelSessionIDsWithCancelledReason(): HashMap<String, Int> {
        val map = HashMap<String, Int>()
        val json = prefs.getString(CANCEL_SESSION_IDS, null) ?: return map
        try {
            val obj = JSONObject(json)
            for (key in obj.keys()) map[key] = obj.getInt(key)
        } catch (_: Exception) {
            map.clear()
        }
        return map
    }

    fun addCancelSessionId(sessionId: String, reason: Int) {
        saveCancelSessionIds(getCancelSessionIDsWithCancelledReason().apply { put(sessionId, reason) })
    }

    fun removeCancelSessionId(sessionId: String) {
        saveCancelSessionIds(getCancelSessionIDsWithCancelledReason().apply { remove(sessionId) })
    }

    /** Drops what is stored under the backend session id itself. */
    fun removeSessionData(sessionId: String) {
        prefs.edit().remove(sessionId).apply()
    }

    private fun saveCancelSessionIds(map: Map<String, Int>) {
        prefs.edit().putString(CANCEL_SESSION_IDS, JSONObject(map).toString()).apply()
    }

    private companion object {
        const val CANCEL_SESSION_IDS = "cancel_session_ids"
    }
}
