package app.session

import kotlinx.coroutines.CoroutineScope

internal class FlowCollectLambda(
    private val observer: StateUpdateObserver
) : suspend (CoroutineScope) -> Unit {
    /**
     * collect suspends until the flow completes or the coroutine is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Collects state updates for as long as the coroutine runs
        observer.stateOwner.stateUpdates.collect(StateUpdateCollector(observer))
    }
}
