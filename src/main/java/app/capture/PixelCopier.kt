/*
 * Copies pixels from a source into pooled bitmaps, with an optional timeout and retries.
 * copyWithRetries takes a bitmap from the pool for each attempt and awaits copyWithTimeout. That
 * suspends until requestCopy's listener fires, the timeout runs on the listener handler, or the
 * coroutine is cancelled. A shared finished flag lets exactly one of these settle each attempt. A
 * copy callback that arrives late returns its bitmap to the pool.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume

class PixelCopier(
    private val listenerHandler: Handler,
    private val dispatcher: CaptureScheduler = PixelCopyScheduler(),
    private val bufferPool: BitmapPool = BitmapPool()
) {
    /**
     * Rises when a timeout or cancellation abandons a copy and falls when that copy's late
     * callback arrives, so it counts copies that were given up but are still pending.
     */
    private val retryCount = AtomicInteger(0)

    fun recycle(bitmap: Bitmap) {
        bufferPool.release(bitmap)
    }

    fun requestCopy(
        source: PixelCopySource,
        destination: Bitmap,
        rect: Rect? = null,
        listener: (PixelCopyResult) -> Unit
    ) {
        val request = PixelCopyRequest(source, rect, destination)
        try {
            dispatcher.schedule(request, listenerHandler) { resultCode ->
                listener(PixelCopyResult(resultCode))
            }
        } catch (e: Exception) {
            // If scheduling fails, the listener is called synchronously with code -1 and the
            // exception, which isSuccess treats as failure.
            listener(
                PixelCopyResult(
                    code = -1,
                    error = e
                )
            )
        }
    }

    suspend fun copyWithRetries(
        source: PixelCopySource,
        width: Int,
        height: Int,
        rect: Rect?,
        policy: PixelCopyPolicy
    ): CaptureResult {
        require(width > 0 && height > 0) { "PixelCopy destination must have positive dimensions" }
        require(policy.maxAttempts > 0) { "PixelCopy maxAttempts must be positive" }

        var attempt = 0
        while (attempt < policy.maxAttempts) {
            attempt += 1
            // -3: no destination bitmap could be obtained from the pool
            val bitmap = bufferPool.obtain(width, height)
                ?: return CaptureResult.Failure(
                    code = -3,
                    attempts = attempt,
                    error = null,
                    timedOut = false
                )
            val result = copyWithTimeout(source, rect, bitmap, policy.timeoutMs)
            if (result.isSuccess) {
                // The bitmap is not released on success; ownership passes to the caller with the
                // result.
                return CaptureResult.Success(bitmap, attempt)
            }

            // -2: the copy did not complete within timeoutMs; the late callback recycles the bitmap
            val timedOut = result.code == -2
            // Releasing a timed-out bitmap here would return it to the pool a second time when the
            // late callback recycles it.
            if (!timedOut) {
                bufferPool.release(bitmap)
            }
            // Timeouts never retry; other codes retry only while attempts remain and the policy
            // lists the code.
            if (!timedOut && attempt < policy.maxAttempts && result.code in policy.retryableCodes) {
                if (policy.retryDelayMs > 0) {
                    // The backoff grows linearly: with the default 16 ms, the waits are 16 ms
                    // after attempt 1 and 32 ms after attempt 2.
                    delay(policy.retryDelayMs * attempt)
                }
                continue
            }
            return CaptureResult.Failure(
                code = result.code,
                attempts = attempt,
                error = result.error,
                timedOut = timedOut
            )
        }

        return CaptureResult.Failure(
            code = -1,
            attempts = policy.maxAttempts,
            error = null,
            timedOut = false
        )
    }

    /**
     * Whichever of the timeout, cancellation or copy callback claims finished first settles the
     * result; the other two only clean up.
     */
    private suspend fun copyWithTimeout(
        source: PixelCopySource,
        rect: Rect?,
        bitmap: Bitmap,
        timeoutMs: Long
    ): PixelCopyResult = suspendCancellableCoroutine { cont ->
        val timedOut = AtomicBoolean(false)
        val finished = AtomicBoolean(false)
        // When timeoutMs is zero or less, no timer is posted and the wait lasts until the callback
        // or cancellation.
        val timeoutRunnable = if (timeoutMs > 0L) {
            Runnable {
                if (!finished.compareAndSet(false, true) || !cont.isActive) {
                    return@Runnable
                }
                timedOut.set(true)
                retryCount.incrementAndGet()
                cont.resume(PixelCopyResult(code = -2))
            }.also { runnable ->
                listenerHandler.postDelayed(runnable, timeoutMs)
            }
        } else {
            null
        }
        // Stops the timer and, if nothing claimed the attempt yet, counts it as abandoned so the
        // later callback recycles the bitmap.
        cont.invokeOnCancellation {
            timeoutRunnable?.let(listenerHandler::removeCallbacks)
            if (finished.compareAndSet(false, true)) {
                timedOut.set(true)
                retryCount.incrementAndGet()
            }
        }
        requestCopy(source, bitmap, rect) { result ->
            timeoutRunnable?.let(listenerHandler::removeCallbacks)
            if (finished.compareAndSet(false, true)) {
                if (cont.isActive) {
                    // Recycle the bitmap if the coroutine is cancelled before the result is delivered.
                    cont.resume(result) { recycle(bitmap) }
                } else {
                    recycle(bitmap)
                }
            } else {
                // Undoes the abandon count once, whether the timeout or cancellation had claimed
                // the attempt.
                if (timedOut.compareAndSet(true, false)) {
                    retryCount.decrementAndGet()
                }
                recycle(bitmap)
            }
        }
    }
}
