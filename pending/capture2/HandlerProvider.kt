/*
 * Builds a Handler on the renderer's pipeline thread looper, so any posted work runs on that
 * thread.
 */
package capture2

import android.os.Handler

internal class HandlerProvider(
    private val renderer: OverlayCaptureRenderer
) : () -> Handler {
    override fun invoke(): Handler {
        return Handler(renderer.pipelineThread.getLooper())
    }
}
