/*
 * Skipped precondition result whose public constructor fixes the message to "Precondition not met"
 * and stamps the current time.
 */
package app.session

data class SkippedResult private constructor(
    val reason: String,
    val message: String?,
    val timestamp: Long
) : SessionCancelEvent() {
    constructor(reason: String) : this(reason, "Precondition not met", System.currentTimeMillis())

    override fun toString(): String {
        return "Skipped(reason=$reason, message=$message, timestamp=$timestamp)"
    }
}
