package app.session

import app.capture.CaptureWindow

/**
 * The windows WindowRootsCollector found for an activity; when it found none, fallbackReason says why.
 */
data class ViewOcclusionResult(
    val windows: List<CaptureWindow>,
    val fallbackReason: OcclusionReason?,
)
