/*
 * Key of four strings, compared by value, whose printed form uses the name OcclusionKey.
 */
package app.session

internal data class OcclusionKey2(
    val screenName: String,
    val type: String,
    val source: String,
    val target: String,
) {

    override fun toString() =
        "OcclusionKey(screenName=$screenName, type=$type, source=$source, target=$target)"
}
