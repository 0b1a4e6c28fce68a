package app.session

/**
 * State of the session lifecycle held by [LifecycleManager]: Idle, VerifyingSession,
 * InitializingState, ServiceStarting, RunningState, Stopping, Stopped or FailedState.
 */
sealed class LifecycleState : NamedElement()

/** A session was stopped and nothing is queued. */
object Stopped : LifecycleState() {
    override fun toString(): String = "Stopped"
}
