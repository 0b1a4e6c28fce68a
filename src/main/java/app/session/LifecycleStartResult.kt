package app.session

/** What LifecycleManager.startSession2 decides for a start request. */
abstract class LifecycleStartResult

/** The start may go on: the state is now Verifying. */
object Proceed : LifecycleStartResult() {
    override fun toString(): String = "Proceed"
}

/** The same session is already being started. */
object AlreadyStarting : LifecycleStartResult() {
    override fun toString(): String = "AlreadyStarting"
}
