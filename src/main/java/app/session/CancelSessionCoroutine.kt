package app.session

internal class CancelSessionCoroutine(
    private val service: LoadRunner
) {
    /**
     * Suspends until stopSession2 and then stopCompleted2 have both returned, in that order.
     */
    suspend operator fun invoke() {
        // Stop the session as cancelled
        service.lifecycleManager.stopSession2(StopReason.CANCELLED)

        // Wait for stop to complete
        service.lifecycleManager.stopCompleted2()
    }
}
