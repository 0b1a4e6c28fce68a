package app.transition

import android.graphics.Rect

/**
 * Representation of an occlusion rect captured during a transition.
 */
data class TransitionOcclusionRect(
    val rect: Rect,
    val blockGestures: Boolean
)
