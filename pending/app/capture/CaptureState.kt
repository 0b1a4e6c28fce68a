package app.capture

import capture.FailureCause

sealed class CaptureState {
    object Idle : CaptureState()
    data class Locked(val bands: List<WebViewDocumentBand>) : CaptureState()
    /**
     * The per-source causes and the lockable tiles default to empty when only an overall cause is
     * given.
     */
    data class FailClosed(
        val cause: FailureCause,
        val causesByWebView: Map<FailureSource, FailureCause> = emptyMap(),
        val lockable: List<CaptureTileBinding> = emptyList()
    ) : CaptureState()
}
