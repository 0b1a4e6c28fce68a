/*
 * Records an app visibility value with the time in milliseconds when it occurred.
 */
package app.session

internal data class VisibilityTransition(
    val visibility: AppVisibility,
    val occurredAtMs: Long
)
