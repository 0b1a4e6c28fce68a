/*
 * Keeps only the surface-rendering views from those a supplied collector returns for a root,
 * preserving the collector's order.
 */
package capture2

import android.view.SurfaceView
import android.view.TextureView
import android.view.View

internal class RenderViewFilter(
    private val collector: (View) -> Iterable<View>,
    private val includeTextures: Boolean,
) : (View) -> List<View> {
    fun filterRenderViews(root: View): List<View> {
        val collected = collector(root)
        return buildList {
            for (view in collected) {
                // SurfaceViews are always kept. TextureViews are kept only when includeTextures is
                // true.
                if (view is SurfaceView || (includeTextures && view is TextureView)) {
                    add(view)
                }
            }
        }
    }

    override fun invoke(root: View): List<View> {
        return filterRenderViews(root)
    }
}
