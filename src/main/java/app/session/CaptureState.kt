package app.session

/**
 * Where a captured frame stands: still waiting for occlusion, captured and final, or made by the
 * scheduler (freeze frames) and ready for the encoder as is.
 */
enum class CaptureState { READY_FOR_OCCLUSION, CAPTURED, READY_FOR_ENCODING }
