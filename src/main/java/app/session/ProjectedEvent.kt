/*
 * Immutable record of an event's tag, raw session time, optional activity, parameters and internal
 * flag.
 */
package app.session

import java.util.HashMap

data class ProjectedEvent(
    val tag: String,
    val rawSessionTimeUs: Long,
    val activity: String?,
    val params: HashMap<*, *>?,
    val isInternal: Boolean
)
