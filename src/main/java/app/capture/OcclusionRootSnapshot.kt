package app.capture

import roots.RootData

/**
 * Occlusion rects captured for a single root.
 */
data class OcclusionRootSnapshot(
    val rootData: RootData,
    val rects: List<OcclusionRectSnapshot>
)
