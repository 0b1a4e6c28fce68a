/*
 * Returns the holder's existing stopper, or builds one from its context, start mutex and lifecycle
 * manager, throwing if the context is null.
 */
package app.session

internal class SessionStopGateFactory(private val sessionHolder: SessionStarter) : () -> SessionStopper {
    override fun invoke(): SessionStopper {
        return sessionHolder.gatewayState ?: SessionStopper(
            requireNotNull(sessionHolder.context) { "SessionStopGateway requires non-null context" },
            sessionHolder.startMutex,
            sessionHolder.lifecycleManager
        )
    }
}
