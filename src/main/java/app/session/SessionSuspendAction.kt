/*
 * Suspending wrapper that hands one ConfigCommand to the manager's handleCommand.
 */
package app.session

private class SessionSuspendAction(
    private val manager: LifecycleManager,
    private val request: ConfigCommand
) {
    suspend operator fun invoke() {
        manager.handleCommand(request)
    }
}
