/*
 * A suspendable function object that, when invoked, asks the ConfigLoader to cancel a session,
 * using the request, optional reason and session id it captured.
 */
package app.session

import kotlinx.coroutines.CoroutineScope

internal class UploadSuspendLambda(
    private val store: ConfigLoader,
    private val request: VerificationError2,
    private val outcome: CancelReason?,
    private val sessionId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        store.cancelSession(request, outcome, sessionId)
    }
}
