/*
 * Suspend continuation whose run hands off entirely to the stopper's awaitSessionStop.
 */
package app.session

class PipelineContinuation(
    private val stopper: SessionStopper,
) : SuspendContinuation {
    override suspend fun run() = stopper.awaitSessionStop()
}
