/*
 * Settles a race between delivery and cancellation over a shared counter: only the first call to
 * move it from pending (0) wins, and the later call returns false.
 */
package app.capture

import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicInteger

class DeliveryGate(
    private val job: Job,
    private val deliveryState: AtomicInteger
) {
    fun tryDeliver(): Boolean = deliveryState.compareAndSet(DELIVERY_PENDING, DELIVERY_DONE)

    fun invokeOnCancel(callback: () -> Unit) {
        // This runs when the job completes for any reason, not only when it is cancelled.
        job.invokeOnCompletion {
            callback()
        }
    }

    fun tryCancel(): Boolean = deliveryState.compareAndSet(DELIVERY_PENDING, DELIVERY_CANCELLED)

    private companion object {
        private const val DELIVERY_PENDING = 0
        private const val DELIVERY_DONE = 1
        private const val DELIVERY_CANCELLED = 2
    }
}
