package com.uxcam.datamodel

import java.util.Collections

/**
 * The session's property map (a null value is kept as null). SessionPropertyStore swaps [map] for a
 * fresh one on clear.
 */
class PropertyMap {
    @JvmField
    var map: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())
}
