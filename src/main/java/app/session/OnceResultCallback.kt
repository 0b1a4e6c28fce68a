/*
 * Turns verification listener callbacks into one resumed coroutine. Success and failure both
 * become a VerificationResult passed to invoke.
 */
package app.session

import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import org.json.JSONObject

internal class OnceResultCallback(
    private val called: AtomicBoolean,
    private val continuation: CancellableContinuation<VerificationResult>
) : (VerificationResult) -> Unit, VerifyResultListener {
    override fun onSuccess(
        settings: VerifiedSettings,
        sessionConfig: VerificationMetadata,
        uploadTokens: UploadTokens?,
        rawResponse: JSONObject
    ) = invoke(VerificationSuccess(settings, uploadTokens, sessionConfig, rawResponse))

    override fun onFailure(failure: VerificationError) = invoke(failure)

    override fun invoke(result: VerificationResult) {
        // Only the first caller flips the shared flag, so later or concurrent results are dropped
        // and the continuation resumes once.
        if (called.compareAndSet(false, true)) {
            continuation.resume(result)
        }
    }
}
