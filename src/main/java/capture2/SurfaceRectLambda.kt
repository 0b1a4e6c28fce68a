/*
 * Reads a SurfaceView's visibility, size and screen position into shared holders. A caller can run
 * it on another context and read the results afterward.
 */
package capture2

import android.view.SurfaceView
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class SurfaceRectLambda(
    private val isShown: Ref.BooleanRef,
    private val view: SurfaceView,
    private val width: Ref.IntRef,
    private val height: Ref.IntRef,
    private val location: IntArray,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isShown.element = view.isShown
        width.element = view.width
        height.element = view.height
        // Location is written only when the view is shown with positive width and height.
        // Otherwise the array keeps whatever the caller put in it.
        if (this.isShown.element) {
            if (width.element > 0 && height.element > 0) {
                this.view.getLocationOnScreen(this.location)
            }
        }
    }
}
