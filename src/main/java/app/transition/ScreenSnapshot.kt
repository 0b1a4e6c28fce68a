/*
 * Immutable screen state kept by ScreenSnapshotStore: screen names, context, stability, transition
 * timing, occlusion rects, first-frame flag.
 */
package app.transition

internal data class ScreenSnapshot(
    val screenName: String?,
    val previousScreenName: String?,
    val contextId: Long?,
    val isStable: Boolean,
    val transitionCompleteTimeNs: Long = 0L,
    val transitionOcclusionSnapshot: TransitionOcclusionSnapshot? = null,
    val legacyScreenName: String? = null,
    val firstFrameCaptured: Boolean = false
)
