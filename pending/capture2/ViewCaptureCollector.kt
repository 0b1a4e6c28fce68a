/*
 * Captures each planned surface view concurrently and pairs each successful capture with the plan
 * it came from.
 */
package capture2

import app.capture.UptimeDeadline
import capture2.OverlayCaptureRenderer.CapturedSurface
import capture2.OverlayCaptureRenderer.SurfaceViewRenderPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class ViewCaptureCollector(
    private val plans: List<SurfaceViewRenderPlan>,
    private val deadline: UptimeDeadline?,
    private val renderer: OverlayCaptureRenderer,
) : suspend (CoroutineScope) -> List<Pair<CapturedSurface, SurfaceViewRenderPlan>> {
    override suspend fun invoke(coroutineScope: CoroutineScope): List<Pair<CapturedSurface, SurfaceViewRenderPlan>> {
        // One async child per plan is started in the given scope, and all are started before any
        // is awaited, so the captures overlap.
        val deferredCaptures = plans.map { plan ->
            coroutineScope.async {
                // A child that starts after the deadline has expired yields null without
                // capturing. A null deadline means no limit.
                if (deadline != null && deadline.isExpired()) return@async null
                val captured = renderer.captureSurface(plan.view, deadline)
                captured?.let { Pair(it, plan) }
            }
        }
        // awaitAll keeps plan order and rethrows if any child throws. Nulls are dropped, so the
        // result can be shorter than plans.
        return deferredCaptures.awaitAll().filterNotNull()
    }
}
