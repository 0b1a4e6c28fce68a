package app.session

import com.uxcam.datamodel.EventData
import org.json.JSONObject

/** Turns one recorded event into its timeline JSON (EventPayloadBuilder). */
internal interface EventSerializer {
    fun buildEventJson(event: EventData): JSONObject
}
