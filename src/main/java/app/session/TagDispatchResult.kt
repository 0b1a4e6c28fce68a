/*
 * Pairs a tag result with an optional accepted tag and staleness flag.
 */
package app.session

internal data class TagDispatchResult(
    val result: TagResult,
    val acceptedTag: AcceptedScreenTag? = null,
    val isStale: Boolean = false
)
