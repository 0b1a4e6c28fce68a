/*
 * Plan whose local session id is always read from its session context.
 */
package app.session

data class RollbackServiceStart(
    val sessionContext: SessionContext
) : Plan() {
    override val localSessionId: String
        get() = sessionContext.localSessionId
}
