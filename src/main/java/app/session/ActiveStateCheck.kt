/*
 * Returns true while the lifecycle manager's current state is RunningState.
 */
package app.session

object ActiveStateCheck : () -> Boolean {

    override fun invoke(): Boolean {
        return (ServiceContainer.getInstance().getLifecycleManager().state.value is RunningState)
    }

}
