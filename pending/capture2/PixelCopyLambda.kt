/*
 * Copies the request activity's window pixels into the given bitmap inside a coroutine. It times
 * the copy and sends the outcome to the renderer's success or failure handler.
 */
package capture2

import android.graphics.Bitmap
import app.capture.CaptureMode
import app.capture.CaptureRequest
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal class PixelCopyLambda(
    private val renderer: OverlayCaptureRenderer,
    private val capture: CaptureRequest,
    private val bitmap: Bitmap,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The timer starts before the copy, so the measured time covers the whole copy call.
        val timer = renderer.reporter.startTimer()
        return try {
            val captured = renderer.copyWindowPixels(
                capture.activity.window,
                bitmap,
                capture,
            )
            // The timer is stopped before dispatching, so handler work is not counted in
            // durationMs.
            val durationMs = timer.stop()
            when (val result = captured.result) {
                is CaptureResult.Success -> renderer.onPixelCopySuccess(capture, captured, result, durationMs)
                is CaptureResult.Failure -> renderer.onPixelCopyFailure(result)
            }
        } catch (e: CancellationException) {
            // Cancellation stops the timer and is then rethrown, so coroutine cancellation still
            // propagates. The Exception clause below would otherwise swallow it.
            timer.stop()
            throw e
        } catch (e: Exception) {
            timer.stop()
            // Other errors are recorded as a pixel-copy failure and returned as a failed Result
            // rather than thrown.
            renderer.reporter.recordCaptureFailure(CaptureMode.PIXEL_COPY, e, false)
            Result.failure<Any?>(e)
        }
    }
}
