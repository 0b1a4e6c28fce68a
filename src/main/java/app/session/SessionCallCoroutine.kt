package app.session

/**
 * Coroutine that runs the plan executor for a session and reports to the callback.
 */
internal class SessionCallCoroutine(         private val session: SessionStopper,         private val callback: FlagListener) {
    private val forceRefresh = true
    private val tag: String = ""
    private val verbose = false

    suspend operator fun invoke() {
        // Always forces a refresh, with an empty tag, verbose off and null as the second argument.
        PlanExecutor.executePlanWithDefaults(session, null, forceRefresh, tag, verbose, callback)
    }
}
