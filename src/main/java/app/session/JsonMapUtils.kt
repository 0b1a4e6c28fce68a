/*
 * Copies each map entry into the JSONObject, overwriting existing keys; a null value removes that
 * key.
 */
package app.session

import org.json.JSONObject

fun JSONObject.putAllEntries(map: Map<String, Any?>) {
    for ((key, value) in map) {
        this.put(key, value)
    }
}
