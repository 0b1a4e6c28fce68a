package app.capture

import android.graphics.Rect
import app.transition.TransitionOcclusionSnapshot
import capture.ComposeGroup

/**
 * The occlusion layers a capture hands OcclusionRenderer.renderFrameAsync along with the frame:
 * the display snapshot, the WebView groups, the transition snapshot and the frame-locked
 * WebView areas to blur.
 */
internal data class OcclusionGate(
    val displaySnapshot: OcclusionSnapshot?,
    val glGroups: List<ComposeGroup>?,
    val transitionSnapshot: TransitionOcclusionSnapshot?,
    val frameLockedWebViewRects: List<Rect>?
)
