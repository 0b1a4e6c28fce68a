package app.session

import android.content.Context

/** The SDK's own preferences ("UXCamPreferences"), where the verify responses are cached. */
class SharedPrefsWriter(context: Context) {
    private val prefs = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)
}
