/*
 * Gives the session clock's elapsed microseconds divided by 1,000,000 while the lifecycle is
 * running and 0 otherwise. For example, 2,500,000 gives 2.5.
 */
package app.session

object TimeScaleSupplier : Function0<Float> {
    override fun invoke(): Float {
        val clock = ServiceContainer.getInstance().sessionClock()
        return if (ServiceContainer.getInstance().getLifecycleManager().stateFlow.value is RunningState) {
            clock.elapsedMicros() / 1_000_000f
        } else {
            0.0f
        }
    }
}
