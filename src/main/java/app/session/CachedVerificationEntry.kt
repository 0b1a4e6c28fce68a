package app.session

import org.json.JSONObject

/** A verify response kept for offline starts, with its write time in epoch milliseconds. */
data class CachedVerificationEntry(
    val createdAt: Long,
    val payload: JSONObject
)
