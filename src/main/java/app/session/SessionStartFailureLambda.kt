/*
 * Suspend callback that fails the starter's session with INTERNAL_ERROR and a fixed message when
 * invoked.
 */
package app.session

internal class SessionStartFailureLambda(
    private val starter: SessionStarter
) : suspend () -> Unit {
    override suspend fun invoke() {
        starter.lifecycleManager.failSession(VerifyFailureCode.INTERNAL_ERROR, "Session start failed before activation")
    }
}
