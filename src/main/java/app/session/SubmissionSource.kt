package app.session

/**
 * What delivered a screen tag to the tagging coordinator.
 */
enum class SubmissionSource { LIFECYCLE, WINDOW_FOCUS, FRAGMENT_RESUMED, SERVICE_HANDLER }
