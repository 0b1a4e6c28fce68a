package app.session

/**
 * Why WindowRootsCollector returned no windows.
 */
enum class OcclusionReason {
    MAIN_THREAD_REJECTED,
    MAIN_THREAD_TIMEOUT,
    INSPECTION_FAILED,
    CURRENT_ACTIVITY_NOT_READY,
    WINDOW_MANAGER_UNAVAILABLE,
    INCONSISTENT_WINDOW_STATE,
}
