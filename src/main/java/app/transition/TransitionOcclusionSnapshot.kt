package app.transition

/**
 * Snapshot of the view and Compose occlusion rects of a transition.
 */
data class TransitionOcclusionSnapshot(
    val viewRects: List<TransitionOcclusionRect>,
    val composeRects: List<TransitionOcclusionRect>
)
