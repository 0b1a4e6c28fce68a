/*
 * Dispatches background visibility with its delay. It then atomically resets the owner's init
 * state to IDLE, and re-registers only if a retry was in flight.
 */
package app.session

internal class BackgroundRetryTask(
    private val owner: ProcessVisibilityTracker,
    private val delay: Long,
) : () -> Unit {

    override fun invoke() {
        owner.dispatchVisibility(AppVisibility.BACKGROUND, delay)
        if (owner.initState.getAndSet(ProcessObserverState.IDLE) == ProcessObserverState.IN_FLIGHT_RETRY) {
            owner.ensureRegistered()
        }
    }
}
