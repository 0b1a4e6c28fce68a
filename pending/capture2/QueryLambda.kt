/*
 * Wraps the renderer's check of whether a given root can be captured as a suspend block returning
 * that Boolean.
 */
package capture2

import roots.RootData
import kotlinx.coroutines.CoroutineScope

internal class QueryLambda(
    private val renderer: OverlayCaptureRenderer,
    private val root: RootData,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return renderer.canCaptureRoot(root)
    }
}
