package bridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.mapbox.bindgen.Value
import app.bindgen.json.MapEntryConverter

/**
 * Converts Kotlin data structures to React Native's bridge-compatible formats.
 * Supports primitives (Boolean, Double, Int, Long, String), and recursively 
 * handles Maps (converted to WritableMap) and arrays (converted to WritableArray).
 */
internal object BridgeConverter {

    @JvmStatic
    fun toWritableArray(vararg values: Any?): WritableArray {
        // Elements keep argument order, and calling with no arguments gives an empty array.
        val array = Arguments.createArray()
        for (value in values) {
            // A Long goes in as a double, which keeps epoch milliseconds exact. Nested arrays are cast element by element, so a null inside one throws. A
            // Map is turned into pairs and converted recursively by toWritableMap.
            when (value) {
                null -> array.pushNull()
                is Boolean -> array.pushBoolean(value)
                is Double -> array.pushDouble(value)
                is Int -> array.pushInt(value)
                is Long -> array.pushDouble(value.toDouble())
                is String -> array.pushString(value)
                is Map<*, *> -> array.pushMap(toWritableMap(*MapEntryConverter.toPairArray(value)))
                is Array<*> -> array.pushArray(toWritableArray(*value.map { it as Any }.toTypedArray()))
                // An element that is already a bridge type is added as is.
                is WritableMap -> array.pushMap(value)
                is WritableArray -> array.pushArray(value)
                is Value -> {
                    // A Value is unwrapped one level. Contents of any type not listed add nothing,
                    // so the array can end up shorter than the arguments.
                    when (val raw = value.contents) {
                        null -> array.pushNull()
                        is Boolean -> array.pushBoolean(raw)
                        is Double -> array.pushDouble(raw)
                        is Int -> array.pushInt(raw)
                        is Long -> array.pushDouble(raw.toDouble())
                        is String -> array.pushString(raw)
                        is Map<*, *> -> array.pushMap(toWritableMap(*MapEntryConverter.toPairArray(raw)))
                        is Array<*> -> array.pushArray(toWritableArray(*raw.map { it as Any }.toTypedArray()))
                        is WritableMap -> array.pushMap(raw)
                        is WritableArray -> array.pushArray(raw)
                        else -> Unit
                    }
                }
                else -> throw IllegalArgumentException("Unsupported value type ${value.javaClass.name}")
            }
        }
        return array
    }

    @JvmStatic
    fun toWritableMap(vararg values: Pair<*, *>): WritableMap {
        val map = Arguments.createMap()
        for (pair in values) {
            // Keys must be Strings. Any other key fails this cast with ClassCastException.
            val key = pair.first as String
            when (val value = pair.second) {
                null -> map.putNull(key)
                is Boolean -> map.putBoolean(key, value)
                is Double -> map.putDouble(key, value)
                is Int -> map.putInt(key, value)
                is Long -> map.putDouble(key, value.toDouble())
                is String -> map.putString(key, value)
                is Map<*, *> -> map.putMap(key, toWritableMap(*MapEntryConverter.toPairArray(value)))
                is Array<*> -> map.putArray(key, toWritableArray(*value.map { it as Any }.toTypedArray()))
                // A value that is already a bridge type is added as is.
                is WritableMap -> map.putMap(key, value)
                is WritableArray -> map.putArray(key, value)
                is Value -> {
                    // Only primitives, strings and bridge types are taken from a Value. Any other
                    // contents, including Map and Array, add no key.
                    when (val raw = value.contents) {
                        null -> map.putNull(key)
                        is Boolean -> map.putBoolean(key, raw)
                        is Double -> map.putDouble(key, raw)
                        is Int -> map.putInt(key, raw)
                        is Long -> map.putDouble(key, raw.toDouble())
                        is String -> map.putString(key, raw)
                        is WritableMap -> map.putMap(key, raw)
                        is WritableArray -> map.putArray(key, raw)
                        else -> Unit
                    }
                }
                else -> throw IllegalArgumentException("Unsupported value type ${value.javaClass.name} for key [$key]")
            }
        }
        return map
    }
}
