package app.session

/** Where a captured frame stands: still waiting for occlusion, or captured and final. */
enum class CaptureState { READY_FOR_OCCLUSION, CAPTURED }
