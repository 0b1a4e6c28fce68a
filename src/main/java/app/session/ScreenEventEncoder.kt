/*
 * Converts a TimelinePayloadModel into the JSON parts of a SerializedTimelinePayload. Events, ANRs
 * and caught exceptions are each passed to the JSONObject constructor, and occlusions go to
 * OcclusionJsonEncoder. Screens are encoded here, with their times shifted by the offset held in
 * the shared EncodeState. A failure on one screen yields a reduced entry for that screen, while
 * failures elsewhere propagate to the caller.
 */
package app.session

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ScreenEventEncoder internal constructor(
    private val encodeState: EncodeState,
    private val screenTagManager: ScreenResolver,
) {
    internal fun encode(model: TimelinePayloadModel): SerializedTimelinePayload {
        return try {
            val eventsJsonArray = JSONArray()
            for (event in model.events) {
                eventsJsonArray.put(JSONObject(event))
            }

            val screenTimelineJsonArray = encodeTimeline(model.screenTimeline)
            val anrsJsonArray = JSONArray()
            for (anr in model.anrs) {
                anrsJsonArray.put(JSONObject(anr))
            }
            val caughtExceptionsJsonArray = JSONArray()
            for (exception in model.caughtExceptions) {
                caughtExceptionsJsonArray.put(JSONObject(exception))
            }
            val occlusionTimelineJsonObject = OcclusionJsonEncoder.encode(model.occlusions)

            SerializedTimelinePayload(
                events = eventsJsonArray,
                screenTimeline = screenTimelineJsonArray,
                anrs = anrsJsonArray,
                caughtExceptions = caughtExceptionsJsonArray,
                occlusions = occlusionTimelineJsonObject,
            )
        } finally {
            // Runs whether encoding succeeds or throws, so an offset placed on EncodeState applies
            // to a single encode call only.
            encodeState.timeOffset = 0f
        }
    }

    private fun encodeTimeline(list: List<TimelineScreenPayload>): JSONArray {
        val array = JSONArray()

        var offset = encodeState.timeOffset
        val last = list.lastOrNull()
        // If the offset would push the last screen's viewed time below zero, the offset is dropped
        // for the whole list and in EncodeState. For example, offset 5 with a last viewed time of
        // 3 gives -2, so the offset becomes 0.
        if (last != null && last.viewedTimeSeconds - offset < 0) {
            encodeState.timeOffset = 0f
            offset = 0f
        }

        list.forEachIndexed { idx, screen ->
            val first = idx == 0
            val lastScreen = idx == list.lastIndex

            val appeared = screen.appearedTimeSeconds - offset
            // Only the first screen's viewed time loses the offset, and only the last one's gains
            // it; middle screens keep their own. With offset 2 and viewed times 10, 4, 6 the
            // output is 8, 4, 8, and a one-screen list takes the first branch.
            val viewed = when {
                first -> screen.viewedTimeSeconds - offset
                lastScreen -> screen.viewedTimeSeconds + offset
                else -> screen.viewedTimeSeconds
            }

            array.put(
                try {
                    encodeScreen(screen, appeared.coerceAtLeast(0f), viewed.coerceAtLeast(0f), offset)
                } catch (e: Exception) {
                    // Fallback when encodeScreen throws, for example on a bad action JSON or a
                    // failed fragment lookup. It keeps one entry per screen with the same times
                    // and identifiers, but with empty gestures and empty fragment data.
                    JSONObject().apply {
                        put("cor", JSONArray())
                        put("at", appeared.coerceAtLeast(0f).toSixDecimalDouble())
                        put("vt", viewed.coerceAtLeast(0f).toSixDecimalDouble())
                        put("an", screen.activityName)
                        screen.contextId?.let { put("cid", it) }
                        if (screen.tagger.isNotEmpty()) put("tb", screen.tagger)
                        put("fd", JSONObject())
                    }
                },
            )
        }
        return array
    }

    private fun encodeScreen(
        screen: TimelineScreenPayload,
        appeared: Float,
        viewed: Float,
        offset: Float,
    ): JSONObject {
        val json = JSONObject()
        val gesturesArray = JSONArray()

        for (gesture in screen.gestures) {
            val gestureAt = gesture.timeSeconds - offset
            // Gestures of type 10 are kept even when they fall at or before the offset
            if (gestureAt <= 0 && gesture.gesture != 10) continue

            // Each gesture is a positional array: x, y, orientation, type, responsive flag,
            // clamped time, trail, rage flag and action object, and readers depend on this order.
            val gestureArray = JSONArray().apply {
                put(gesture.x)
                put(gesture.y)
                put(gesture.orientation)
                put(gesture.gesture)
                put(if (gesture.responsive) 1 else 0)
                put(gestureAt.coerceAtLeast(0f).toSixDecimalDouble())

                val gesturesTraceArray = JSONArray()
                for (item in gesture.trail) {
                    // Trail times are shifted by the offset but not clamped, so trail points
                    // before the offset come out negative.
                    gesturesTraceArray.put(
                        JSONArray().put(item.gesture).put((item.timeSeconds - offset).toSixDecimalDouble()).put(item.x)
                            .put(item.y),
                    )
                }
                put(gesturesTraceArray)
                put(if (gesture.rage) 1 else 0)

                put(
                    if (gesture.screenActionJson.isNullOrEmpty()) {
                        JSONObject()
                    } else {
                        // Malformed screenActionJson makes this constructor throw, which sends the
                        // whole screen to the fallback entry in encodeTimeline.
                        JSONObject(gesture.screenActionJson)
                    },
                )
            }
            gesturesArray.put(gestureArray)
        }

        json.put("cor", gesturesArray)
        json.put("at", appeared.toSixDecimalDouble())
        json.put("vt", viewed.toSixDecimalDouble())
        json.put("an", screen.activityName)
        screen.contextId?.let { json.put("cid", it) }
        if (screen.tagger.isNotEmpty()) {
            json.put("tb", screen.tagger)
        }

        val screenName = screen.activityName
        // If the cast fails or the queue is null, the exception reaches encodeTimeline's fallback.
        // Otherwise the first non-null queue entry tagged with this screen's name supplies the
        // fragment data. A missing entry or missing data gives an empty fd object.
        val resolverState = screenTagManager.holder.value as EventRegistry
        val fragmentMetadataLookupResult =
            resolverState.queue!!.firstOrNull { it != null && it.tagScreenName == screenName }
        val autoFragmentData = fragmentMetadataLookupResult?.uxCamFragmentData

        val fragmentDataObject = if (fragmentMetadataLookupResult == null || autoFragmentData == null) {
            JSONObject()
        } else {
            autoFragmentData.buildFragmentData(screenTagManager, screenName)
        }
        json.put("fd", fragmentDataObject)

        return json
    }

    private companion object {
        /**
         * Uses the same rounding as OcclusionJsonEncoder: the float's shortest decimal form, then
         * six places with a '.' separator.
         */
        fun Float.toSixDecimalDouble(): Double =
            String.format(Locale.ENGLISH, "%.6f", this.toString().toDouble()).toDouble()
    }
}
