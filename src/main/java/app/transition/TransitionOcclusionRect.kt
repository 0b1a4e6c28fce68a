package app.transition

import android.graphics.Rect

/**
 * Representation of an occlusion rect captured during a transition.
 */
internal data class TransitionOcclusionRect(
    val rect: Rect,
    val blockGestures: Boolean
)
