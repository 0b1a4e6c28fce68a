package app.bindgen.json

import com.mapbox.bindgen.Value

import org.json.JSONObject

/**
 * Converts the bindgen Value to a JSONObject through its JSON string.
 */
internal fun Value.toJsonObject(): JSONObject {
    val string = this.toJson()
    // JSONObject throws JSONException if the JSON text is not an object.
    return JSONObject(string)
}
