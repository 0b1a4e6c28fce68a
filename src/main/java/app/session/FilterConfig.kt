/*
 * Holds optional session and video filter rule arrays plus a flag for reaching the session limit.
 */
package app.session

import org.json.JSONArray

data class FilterConfig(
    val sessionFilterRules: JSONArray? = null,
    val videoFilterRules: JSONArray? = null,
    val sessionLimitReached: Boolean = false
)
