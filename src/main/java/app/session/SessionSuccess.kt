/*
 * Successful precondition result that records the session context, the trigger and its creation
 * time in wall-clock milliseconds.
 */
package app.session

data class SessionSuccess private constructor(
    val sessionContext: SessionContext,
    val startedAt: Long,
    val trigger: Trigger
) : PreconditionResult() {
    /**
     * This constructor stamps startedAt with the current time, so callers cannot choose it.
     */
    constructor(sessionContext: SessionContext, trigger: Trigger) :
        this(sessionContext, System.currentTimeMillis(), trigger)

    override fun toString(): String {
        return "Success(sessionContext=$sessionContext, startedAt=$startedAt, trigger=$trigger)"
    }
}
