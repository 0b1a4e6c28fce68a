package app.session

/** Answer of LifecycleManager.requestServiceStart: [Granted] with a lease, or [SessionRejected]. */
internal sealed class ServiceStartDecision
