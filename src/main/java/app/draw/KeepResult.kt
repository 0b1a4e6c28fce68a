package app.draw

/**
 * Outcome of DrawGate.keepCapture.
 */
enum class KeepResult {
    /** The rects are kept and the capture can be validated. */
    ARMED,
    /** A draw began after the capture opened. */
    TORN_BY_DRAW,
    /** The capture was replaced, cancelled or torn otherwise. */
    UNKEEPABLE
}
