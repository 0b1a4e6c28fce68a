/*
 * Data class key, so two keys with equal fields, including exclusions, compare equal.
 */
package app.session

data class OcclusionPayloadKey(
    val screenName: String,
    val type: String,
    val source: String,
    val target: String,
    val exclusions: List<Any?>
)
