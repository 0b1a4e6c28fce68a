package app.session

/**
 * True only while the lifecycle manager's current state is a RunningState.
 */
object ActiveStateCheck : () -> Boolean {

    override fun invoke(): Boolean {
        return (sdkContainer().getLifecycleManager().state.value is RunningState)
    }

}
