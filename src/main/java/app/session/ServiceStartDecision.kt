package app.session

/** Answer of LifecycleManager.requestServiceStart. */
internal sealed class ServiceStartDecision

/** The service may start under this lease. */
internal data class ServiceStartAccepted(val lease: StartLease) : ServiceStartDecision()

/** The service may not start; the state is unchanged. */
internal data class ServiceStartRejected(val reason: String) : ServiceStartDecision()
