/*
 * Identifies an occlusion by screen, type, source and target.
 */
package app.session

internal data class OcclusionKey(
    val screenName: String,
    val type: String,
    val source: String,
    val target: String,
) {
    /**
     * The source must match exactly. A "*" in the clear's type or target matches anything, and
     * screenName is never compared.
     */
    fun matches(clear: OcclusionStateChanged): Boolean = source == clear.source &&
        (clear.type == "*" || type == clear.type) &&
        (clear.target == "*" || target == clear.target)
}
