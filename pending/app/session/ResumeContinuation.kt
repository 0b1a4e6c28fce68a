/*
 * Suspends on the coordinator's awaitStopBarrier, passing null as its only argument.
 */
package app.session

internal suspend fun SessionLifecycleCoordinator.resumeAfterStopBarrier() {
    awaitStopBarrier(null)
}
