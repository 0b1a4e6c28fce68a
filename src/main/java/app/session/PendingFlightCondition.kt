package app.session

/**
 * Ready while no tag is in flight, as reported by [pending].
 */
internal class PendingFlightCondition(
    private val pending: FlushLambda
) : Readiness {
    /**
     * A non-Boolean result from pending makes this cast throw.
     */
    override fun isReady(): Boolean = !(pending.invoke() as Boolean)
    override fun describe(): String = "tag_in_flight"
}
