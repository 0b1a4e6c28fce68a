/*
 * Pairs the full-screen occlusion kind with the view-level kind; either may be null.
 */
package occlusion2

internal data class OcclusionDecision(
    val fullScreen: FullKind?,
    val viewLevel: ViewKind?,
)
