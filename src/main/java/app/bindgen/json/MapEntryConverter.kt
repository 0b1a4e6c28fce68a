package app.bindgen.json

/**
 * Turns a map's entries into key-value pairs, in the map's iteration order.
 */
internal object MapEntryConverter {
    fun toPairArray(map: Map<*, *>): Array<Pair<*, *>> = map.entries.map { it.key to it.value }.toTypedArray()
}
