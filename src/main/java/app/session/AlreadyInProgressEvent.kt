/*
 * A precondition result carrying the trigger that is already in progress.
 */
package app.session

data class AlreadyInProgressEvent(val trigger: Trigger) : PreconditionResult() {
    override fun toString(): String = "AlreadyInProgress(trigger=$trigger)"
}
