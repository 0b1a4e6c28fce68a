package app.capture

import android.graphics.Bitmap

/**
 * Result of a device capture operation.
 */
sealed interface CaptureResult {


    data class Success(val bitmap: Bitmap, private val attemptCount: Int) : CaptureResult


    /**
     * attempts and error are private. Callers can read only code and timedOut.
     */
    data class Failure(
        val code: Int,
        private val attempts: Int,
        private val error: Exception? = null,
        val timedOut: Boolean = false
    ) : CaptureResult
}
