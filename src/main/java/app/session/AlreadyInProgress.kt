/*
 * Cancel event for a local session id, stamped with the current time by default.
 */
package app.session

data class AlreadyInProgress(val localSessionId: String, val timestamp: Long = System.currentTimeMillis()) : SessionCancelEvent() {
    override fun toString(): String = "AlreadyInProgress(localSessionId=${localSessionId}, timestamp=${timestamp})"
}
