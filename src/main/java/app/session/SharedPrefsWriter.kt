package app.session

import android.content.Context
import org.json.JSONObject

/** The SDK's own preferences ("UXCamPreferences"), where the verify responses are cached. */
class SharedPrefsWriter(context: Context) {
    private val prefs = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    /** 0 when the key was never written. */
    fun getInt(key: String): Int = prefs.getInt(key, 0)

    /** Backend session ids waiting for a cancel request, with their reason codes (-2: request under way). */
    fun getCancelSessionIDsWithCancelledReason(): Map<String, Int> {
        val stored = JSONObject(prefs.getString(CANCEL_SESSION_IDS, null) ?: "{}")
        return stored.keys().asSequence().associateWith { stored.getInt(it) }
    }

    fun addCancelSessionId(sessionId: String, reason: Int) {
        val stored = JSONObject(prefs.getString(CANCEL_SESSION_IDS, null) ?: "{}").put(sessionId, reason)
        prefs.edit().putString(CANCEL_SESSION_IDS, stored.toString()).apply()
    }

    fun removeCancelSessionId(sessionId: String) {
        val stored = JSONObject(prefs.getString(CANCEL_SESSION_IDS, null) ?: "{}").apply { remove(sessionId) }
        prefs.edit().putString(CANCEL_SESSION_IDS, stored.toString()).apply()
    }

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /** Drops what is stored under the backend session id itself. */
    fun removeSessionData(sessionId: String) {
        prefs.edit().remove(sessionId).apply()
    }

    val sharedPreferences: android.content.SharedPreferences get() = prefs

    /** Bytes uploaded over mobile data this month, as UploadPolicyChecker's quota reads them. */
    fun setMobileDataUsedSize(size: Long) {
        prefs.edit().putLong("mobile_data_used_size", size).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    private companion object {
        const val CANCEL_SESSION_IDS = "cancel_session_ids"
    }
}
