/*
 * Wraps one classified root as a suspend block that runs the renderer's render-view search inside
 * a coroutine.
 */
package capture2

import android.view.View
import capture2.OverlayCaptureRenderer.ClassifiedViewRoot
import kotlinx.coroutines.CoroutineScope

internal class CaptureSuspendLambda(
    private val renderer: OverlayCaptureRenderer,
    private val root: ClassifiedViewRoot,
    private val callback: (View) -> List<View>,
    private val function: (View, View) -> List<View>
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The single root is wrapped in a one-element list, and callback and function are
        // forwarded unchanged.
        return renderer.findRenderViews(listOf(root), callback, function)
    }
}
