/*
 * BaseMarker variant whose only data, and equality key, is a reason string.
 */
package app.session

data class Skipped(
    val reason: String,
) : BaseMarker()
