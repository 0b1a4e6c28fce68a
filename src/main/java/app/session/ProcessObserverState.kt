package app.session

/** Registration state of ProcessVisibilityTracker's lifecycle callbacks. */
internal enum class ProcessObserverState { IDLE, IN_FLIGHT, IN_FLIGHT_RETRY, REGISTERED, FAILED }
