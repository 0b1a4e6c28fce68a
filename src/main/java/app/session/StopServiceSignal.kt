/*
 * A Plan to stop the service. It takes its local session id from the session context, and its
 * toString lists all four fields.
 */
package app.session

data class StopServiceSignal(
    val sessionContext: SessionContext,
    val isManual: Boolean,
    val crashLog: String,
    val skipUpload: Boolean
) : Plan() {
    override val localSessionId: String
        get() = sessionContext.localSessionId

    override fun toString(): String =
        "StopService(sessionContext=$sessionContext, isManual=$isManual, crashLog=$crashLog, skipUpload=$skipUpload)"
}
