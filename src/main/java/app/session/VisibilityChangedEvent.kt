/*
 * A SessionTransition that records the visibility value and when it occurred, in milliseconds.
 */
package app.session

data class VisibilityChangedEvent(
    val visibility: AppVisibility,
    val occurredAtMs: Long,
) : SessionTransition {
    override fun toString(): String =
        "VisibilityChanged(visibility=$visibility, occurredAtMs=$occurredAtMs)"
}
