package app.session

/**
 * Command to execute a stop plan for a local session.
 */
internal data class ExecuteCommand(
    val localSessionId: String,
    val stopPlan: Plan
) : SessionBase() {
    /**
     * Prints both fields under the short name Execute.
     */
    override fun toString(): String = "Execute(localSessionId=$localSessionId, stopPlan=$stopPlan)"
}
