package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Ticks the session gate at the owner's interval while the scope is active.
 */
internal class PeriodicTask(private val owner: TrackSlot) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ticks once right away and then after each wait; cancelling the delay ends the loop.
        while (scope.isActive) {
            ServiceContainer.getInstance().getSessionGate().tick()
            // The interval is read again on each pass.
            delay(owner.intervalMs)
        }
    }
}
