package com.uxcam.datamodel

import java.util.concurrent.ConcurrentHashMap

/**
 * The session's property map. SessionPropertyStore swaps [map] for a fresh one on clear.
 */
class PropertyMap {
    @JvmField
    var map: MutableMap<String, Any?> = ConcurrentHashMap()
}
