/*
 * Returns the display name of the shared lifecycle manager's current state, cast to
 * LifecycleState.
 */
package app.session

object CurrentStopperProvider : () -> String {
    override fun invoke(): String {
        val state = ServiceContainer.getInstance().getLifecycleManager().state.value
        return (state as LifecycleState).getName()
    }

}
