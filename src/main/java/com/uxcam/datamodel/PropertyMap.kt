package com.uxcam.datamodel

import java.util.concurrent.ConcurrentHashMap

/** Session properties by name. */
class PropertyMap {
    @JvmField
    var map: ConcurrentHashMap<String, Any?> = ConcurrentHashMap()
}
