package app.capture

/**
 * The windows of one capture, in order; CaptureRequest takes its roots from them.
 */
data class CaptureWindowSet(val windows: List<CaptureWindow>)
