package app.session

import android.content.Context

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
}
