package app.session

import java.lang.ref.WeakReference

/**
 * Context for occlusion calculation.
 *
 * @property activityRef Weak reference to current activity.
 * @property viewRoots List of view roots to enumerate.
 * @property scalingFactor Scaling factor for occlusion coordinates.
 */
data class OcclusionContext(
    val activityRef: WeakReference<android.app.Activity>,
    val viewRoots: List<Any>,
    val scalingFactor: Float = 1f,
)
