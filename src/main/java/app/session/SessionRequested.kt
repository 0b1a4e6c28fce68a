/*
 * PendingCancelState variant holding a local session id, a reason code and an epoch request time.
 */
package app.session

data class SessionRequested(
    val localSessionId: String,
    val reasonCode: Int,
    val requestedAtEpoch: Long,
) : PendingCancelState() {

    override fun toString(): String =
        "Requested(localSessionId=$localSessionId, reasonCode=$reasonCode, requestedAtEpoch=$requestedAtEpoch)"
}
