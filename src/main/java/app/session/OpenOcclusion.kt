/*
 * Holds a float start value and a list of exclusion strings.
 */
package app.session

internal data class OpenOcclusion(
    val startSeconds: Float,
    val exclusions: List<String>
)
