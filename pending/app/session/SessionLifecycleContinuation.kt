/*
 * Suspend continuation returning the Boolean from the manager's failStuckServiceStarting call.
 */
package app.session

class SessionLifecycleContinuation(
    private val manager: LifecycleManager,
) : SuspendContinuation {
    override suspend fun run(): Boolean = manager.failStuckServiceStarting()
}
