/*
 * Turns one EventData into the JSON object for a screen visit: gestures as positional arrays,
 * timing, screen name, an optional id and tag, and fragment details found by screen name in the
 * ScreenResolver's registry. buildEventJson does everything in one pass and keeps no state between
 * calls, and roundToSixDecimals fixes each float time to six decimals.
 */
package app.session

import com.uxcam.datamodel.EventData
import util.MathUtils
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EventPayloadBuilder(
    private val encodeState: EncodeState,
    settingsStateHolder: SettingsState,
    private val screenTagManager: ScreenResolver,
    private val timelineDataViewTimeGenerator: FloatHolder
) : EventSerializer {
    
    @Throws(JSONException::class)
    override fun buildEventJson(event: EventData): JSONObject {
        val gestures = JSONArray()
        // Iterate over a snapshot of the gesture list
        val gestureListForOffline = ArrayList(event.gestures)
    
        // Each gesture becomes an array of x, y, orientation, type, rage flag (1/0) and time, with
        // a negative time written as 0.
        for (gestureData in gestureListForOffline) {
            val gestureRange = JSONArray()
            gestureRange.put(gestureData.x)
            gestureRange.put(gestureData.y)
            gestureRange.put(gestureData.orientation)
            gestureRange.put(gestureData.gestureType)
            gestureRange.put(if (gestureData.isRage) 1 else 0)
            val gestureDataValue = if (gestureData.time >= 0) gestureData.time else 0.0f
            gestureRange.put(roundToSixDecimals(gestureDataValue))
            val swipeArray = JSONArray()
            for (swipeData in gestureData.scrollEvents) {
                val swipeArrayRange = JSONArray()
                swipeArrayRange.put(swipeData.gestureType)
                swipeArrayRange.put(roundToSixDecimals(swipeData.time))
                swipeArrayRange.put(swipeData.x)
                swipeArrayRange.put(swipeData.y)
                swipeArray.put(swipeArrayRange)
            }
            // Gestures without a positive time are dropped, except type 10, the type
            // checkOrientationChange records; time 0.5 keeps a gesture, time -2 drops it, so its
            // scroll entries are discarded too.
            if (gestureData.time > 0f || gestureData.gestureType == 10) {
                gestureRange.put(swipeArray)
                gestureRange.put(if (gestureData.isResponsive) 1 else 0)
                if (gestureData.screenAction != null) {
                    gestureRange.put(gestureData.screenAction!!.getJson())
                } else {
                    gestureRange.put(JSONObject())
                }
                gestures.put(gestureRange)
            }
        }
    
        // --- Fragment Data ---
        var fragmentData: JSONObject
        val eventRegistry = screenTagManager.registry.value
        val fragmentTagRegistryList = eventRegistry.queue
        val eventName = event.screenName
        val frgData: FragmentDataAssociation? =
            fragmentTagRegistryList!!.firstOrNull { it?.tagScreenName == eventName }
        fragmentData = if (frgData != null) {
            frgData.uxCamFragmentData!!.buildFragmentData(screenTagManager, event.screenName)
        } else {
            JSONObject()
        }
    
        // --- Main payload ---
        val mainObject = JSONObject()
        mainObject.put("cor", gestures)
        mainObject.put("at", roundToSixDecimals(MathUtils.valueOrDefault(event.startTime, 0f)))
        mainObject.put("vt", roundToSixDecimals(MathUtils.valueOrDefault(event.visibleTime, 0f)))
        mainObject.put("an", event.screenName)
    
        val cid = event.cid
        // cid and tb appear only when present and non-empty, so readers must treat them as
        // optional.
        if (cid != null) {
            mainObject.put("cid", cid.toLong())
        }
    
        if (event.tagger.length > 0) {
            mainObject.put("tb", event.tagger)
        }
    
        mainObject.put("fd", fragmentData)
    
        return mainObject
    }
    
    companion object {
        fun roundToSixDecimals(value: Float): Double {
            val floatStr = java.lang.String.format(Locale.ENGLISH, "%.6f", value.toString().toDouble())
            return floatStr.toDouble()
        }
    }
}
