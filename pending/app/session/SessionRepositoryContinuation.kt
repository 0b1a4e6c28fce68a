/*
 * Suspend continuation whose run delegates to the manager's resumeQueuedSession call.
 */
package app.session

class SessionRepositoryContinuation(
    private val manager: SessionManager,
) : SuspendContinuation {
    override suspend fun run() = manager.resumeQueuedSession()
}
