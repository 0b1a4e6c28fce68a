package app.transition

/**
 * Snapshot of the view and Compose occlusion rects of a transition.
 */
internal data class TransitionOcclusionSnapshot(
    val viewRects: List<TransitionOcclusionRect>,
    val composeRects: List<TransitionOcclusionRect>
)
