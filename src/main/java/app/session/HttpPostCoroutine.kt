package app.session

import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okio.Buffer

/**
 * POSTs the cancel payload to [url] and suspends until [CancelSessionCallback] resumes.
 *
 * An exception thrown while sending resumes the continuation using
 * [resumeWithException] if it is still active.
 */
private suspend fun SessionCanceller.postCancel(
    sessionId: String,
    reason: CancelReason,
    url: String
) = suspendCancellableCoroutine<Unit> { cont ->
    try {
        val body = buildCancelBody(sessionId, reason.code)
        val api = ApiServiceProvider()()
        // CancelSessionCallback holds the continuation, so the enqueued call, not this block,
        // resumes the coroutine once the POST completes.
        val cancelResponse = CancelSessionCallback(cont, sessionId)
        val callbackState = Ref.BooleanRef()
        val callback = VerifyCallback(callbackState, null, api, body, cancelResponse)
        val request = Request.Builder()
            .url(url)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .post(body)
            .build()
        // The body is written into a local buffer that is not used further
        val buffer = Buffer()
        request.body?.writeTo(buffer)
        // enqueue returns at once. Failures after this point reach the callback, not the catch
        // below, and the coroutine stays suspended until then.
        api.network.client.newCall(request).enqueue(callback)
    } catch (exception: Exception) {
        // Check if continuation is still active before resuming
        // If resume has already been called (or cancelled), this will prevent crash
        if (cont.isActive) {
            cont.resumeWithException(exception)
        }
    }
}
