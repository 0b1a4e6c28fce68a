package app.capture

/**
 * Signals gathered about a WebView screen band.
 */
internal data class WebViewBandEvidence(
    val agentPushed: Boolean,
    val agentHasRects: Boolean,
    val scannerHasRects: Boolean,
    val recentlySensitive: Boolean = false,
    val pixelsPending: Boolean = false,
    val ghostAvailable: Boolean = false,
    val firstAnswerPending: Boolean = false
) {
    /** True when rects, a ghost or recent sensitivity were reported. */
    val hasAnySignal: Boolean
        get() = agentHasRects || scannerHasRects || recentlySensitive || ghostAvailable

    companion object {
        /**
         * All flags false, so hasAnySignal is false. agentPushed, pixelsPending and
         * firstAnswerPending never count toward hasAnySignal.
         */
        private val NONE = WebViewBandEvidence(false, false, false, false, false, false, false)
    }
}
