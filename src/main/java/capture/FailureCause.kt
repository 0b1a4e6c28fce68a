package capture

/**
 * Why a WebView's frame-lock could not be resolved for a frame. toCode gives each a fixed code;
 * a lower code takes priority when several WebViews fail.
 */
enum class FailureCause {
    INTERNAL_ERROR,
    AGENT_ABSENT,
    FIRST_ANSWER_PENDING,
    NO_BANDS,
    NO_BAND_FOR_ID,
    MARKER_MISS,
    STALE_ID,
    PIXEL_HANDOVER,
    NO_LATCH,
    CONFLICT
}
