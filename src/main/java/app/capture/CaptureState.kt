/*
 * Represents capture as idle, locked onto a band list, or failed closed with a cause, optional
 * per-WebView causes keyed by Int and lockable bands.
 */
package app.capture

import capture.BandInfo
import capture.FailureCause

sealed class CaptureState {
    object Idle : CaptureState()
    data class Locked(val bands: List<BandInfo>) : CaptureState()
    data class FailClosed(
        val cause: FailureCause,
        val causesByWebView: Map<Int, FailureCause> = emptyMap(),
        val lockable: List<BandInfo> = emptyList()
    ) : CaptureState()
}
