/*
 * Storage settings held as a JSON object plus counts and flags, where finished is volatile.
 */
package app.session

import org.json.JSONObject

class StorageSettings(
    val s3: JSONObject,
    val count: Int,
    val enabled: Boolean,
    val active: Boolean,
    val priority: Int,
    @Volatile var finished: Boolean,
)
