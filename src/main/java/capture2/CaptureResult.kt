/*
 * Sealed result type that holds either a bitmap or a failure's exception, error code and attempt
 * count.
 */
package capture2

import android.graphics.Bitmap

internal sealed class CaptureResult {
    data class Success(val bitmap: Bitmap) : CaptureResult()
    data class Failure(
        val exception: Exception,
        val errorCode: Int,
        val attemptCount: Int
    ) : CaptureResult()
}
