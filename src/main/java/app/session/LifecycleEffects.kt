package app.session

/** Config commands LifecycleManager.handleCommand takes from process visibility. */
data class BackgroundEvent(val timestampMs: Long) : ConfigCommand()

data class AppMovedToForeground(val timestampMs: Long) : ConfigCommand()

/** Effect: a short break is allowed (background timer armed) or over. */
data class PauseAllowanceEvent(val allowed: Boolean) : State()

/** Effect: the app came back within the short break; the session goes on. */
data class BackgroundResumeEvent(val backgroundDurationMs: Long, val pauseDelayMs: Long) : State()

/** Lifecycle status as LifecycleManager.getStatus reports it. */
data class SessionStatus2(
    val status: String,
    val backendSessionId: String?,
    val state: LifecycleState,
    val failureCode: StopReason?,
)
