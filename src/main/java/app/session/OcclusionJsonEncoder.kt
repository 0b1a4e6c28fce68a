/*
 * Serializes occlusion payloads into one JSON object keyed by screen name. Each key holds an array
 * of compact items in input order, with type, source, target, active intervals and, only when
 * present, exclusions.
 */
package app.session

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object OcclusionJsonEncoder {
    fun encode(occlusions: List<TimelineOcclusionPayload>): JSONObject {
        val root = JSONObject()
        for (occlusion in occlusions) {
            // optJSONArray returns null for a screen name not yet seen, so the first occlusion for
            // a screen creates and stores its array, and later ones append to it.
            val arr = root.optJSONArray(occlusion.screenName) ?: JSONArray().also {
                root.put(occlusion.screenName, it)
            }
            val item = JSONObject()
                .put("t", occlusion.type)
                .put("s", occlusion.source)
                .put("tg", occlusion.target)
            val intervals = JSONArray().apply {
                for (interval in occlusion.active) {
                    val pair = JSONArray().put(interval.startSeconds.toSixDecimalDouble())
                    val end = interval.endSeconds
                    // An interval that is still open is written as [start, null].
                    if (end == null) pair.put(JSONObject.NULL) else pair.put(end.toSixDecimalDouble())
                    put(pair)
                }
            }
            item.put("a", intervals)
            if (occlusion.exclusions.isNotEmpty()) {
                val excludeJson = JSONArray()
                for (ex in occlusion.exclusions) excludeJson.put(ex)
                item.put("x", excludeJson)
            }
            arr.put(item)
        }
        return root
    }

    private fun Float.toSixDecimalDouble(): Double =
        String.format(Locale.ENGLISH, "%.6f", this.toString().toDouble()).toDouble()
}
