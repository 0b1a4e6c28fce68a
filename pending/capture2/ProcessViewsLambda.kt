/*
 * Wraps the renderer's processing of a list of surface-view render plans as a suspend block, so it
 * can run in a coroutine.
 */
package capture2

import app.capture.UptimeDeadline
import capture2.OverlayCaptureRenderer.SurfaceViewRenderPlan
import kotlinx.coroutines.CoroutineScope

internal class ProcessViewsLambda(
    private val renderer: OverlayCaptureRenderer,
    @JvmField val views: List<SurfaceViewRenderPlan>,
    private val deadline: UptimeDeadline?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The deadline is passed through as is, including null.
        return renderer.processViews(views, deadline)
    }
}
