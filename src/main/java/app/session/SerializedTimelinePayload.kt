package app.session

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialized timeline payload.
 */
internal data class SerializedTimelinePayload(
    val events: JSONArray,
    val screenTimeline: JSONArray,
    val anrs: JSONArray,
    val caughtExceptions: JSONArray,
    val occlusions: JSONObject
)
