/*
 * Parses a cached JSON string into a CachedVerificationEntry. It returns null when the JSON is
 * malformed, has no payload object, or has a missing, non-numeric or zero created_at.
 */
package app.session

import android.content.Context
import org.json.JSONObject

class ScreenPayloadParser(context: Context) {
    val storage = SharedPrefsWriter(context)

    companion object {
        fun parsePayload(raw: String): CachedVerificationEntry? = runCatching {
            val json = JSONObject(raw)
            val payload = json.optJSONObject("payload") ?: return null
            val createdAt = json.optLong("created_at", 0L)
            if (createdAt == 0L) return null
            CachedVerificationEntry(createdAt, payload)
        }.getOrNull()
    }
}
