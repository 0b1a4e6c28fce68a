package composeprovider

import app.semantics.ComposeTrackerInvoker
import gesture.GestureListener
import roots.RootData

/**
 * Collects compose screen actions through the semantics scanner. Created reflectively by
 * ScreenActionModule only when compose is on the classpath.
 */
class ComposeScreenActionProviderImpl : ComposeScreenActionProvider {
    override fun screenActions(root: RootData, screenTag: String): List<GestureListener> =
        ComposeTrackerInvoker.invokeCollectScreenActions(root, screenTag, false)
}
