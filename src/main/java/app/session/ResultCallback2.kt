/*
 * Bridges upload listener callbacks to a coroutine, resuming it with either the failure or the
 * success result. It resumes only while the continuation is still active.
 */
package app.session

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ResultCallback2(
    private val cont: CancellableContinuation<UploadResponse>,
) : FileUploadListener {
    override fun onPayload(result: FailureResponse) {
        if (cont.isActive) cont.resume(result)
    }

    override fun onSignal(result: UploadSuccess) {
        if (cont.isActive) cont.resume(result)
    }
}
