/*
 * Holds a pass flag, the failure reasons and optional metadata, which defaults to an empty map.
 */
package app.session

data class FilterResult(
    val passed: Boolean,
    val failureReasons: List<String>,
    val debugMetadata: Map<String, Any?> = emptyMap()
)
