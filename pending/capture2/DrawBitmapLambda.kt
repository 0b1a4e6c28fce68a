/*
 * Draws the captured surfaces onto a bitmap inside a coroutine, placing them using the base
 * window's bounds.
 */
package capture2

import android.graphics.Bitmap
import android.graphics.Canvas
import capture2.OverlayCaptureRenderer.BaseWindowBounds
import capture2.OverlayCaptureRenderer.CapturedSurface
import capture2.OverlayCaptureRenderer.SurfaceViewRenderPlan
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class DrawBitmapLambda(
    private val renderer: OverlayCaptureRenderer,
    private val surfaces: Ref.ObjectRef<List<Pair<CapturedSurface, SurfaceViewRenderPlan>>>,
    private val bitmap: Bitmap,
    private val bounds: BaseWindowBounds,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // surfaces is read through the Ref when this runs, not when it is built, so a list stored
        // into element afterward is the one drawn. A fresh Canvas wraps the same bitmap, and the
        // bounds are passed as four separate numbers.
        renderer.drawSurfaces(surfaces.element, bitmap, Canvas(bitmap), bounds.left, bounds.top, bounds.width, bounds.height)
    }
}
