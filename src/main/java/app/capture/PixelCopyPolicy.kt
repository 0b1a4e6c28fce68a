/*
 * Configures the number of attempts, the per-attempt timeout, the backoff step and which PixelCopy
 * codes are retried.
 */
package app.capture

import android.view.PixelCopy

data class PixelCopyPolicy(
    val maxAttempts: Int = 1,
    val timeoutMs: Long = 0L,
    val retryDelayMs: Long = 16L,
    val retryableCodes: Set<Int> = setOf(PixelCopy.ERROR_SOURCE_NO_DATA, PixelCopy.ERROR_TIMEOUT)
)
