package app.session

/** What a cancel request must do, as LifecycleManager.evaluateSession decides it. */
sealed class Plan {
    abstract val localSessionId: String
    open val backendSessionId: String? get() = null
}
