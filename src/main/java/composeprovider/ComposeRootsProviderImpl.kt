package composeprovider

import android.view.View
import android.view.ViewGroup
import roots.RootData
import screenaction.ComposeViewClassProvider

/**
 * Roots holding a ComposeView. Created reflectively by ScreenActionModule only when compose is on
 * the classpath.
 */
class ComposeRootsProviderImpl : ComposeRootsProvider {
    private val composeViewClass: Class<*>? = ComposeViewClassProvider()

    override fun composeRoots(roots: List<RootData>): List<RootData> {
        val viewClass = composeViewClass ?: return emptyList()
        return roots.filter { holdsCompose(it.view, viewClass) }
    }

    private fun holdsCompose(view: View, viewClass: Class<*>): Boolean {
        if (viewClass.isInstance(view)) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (holdsCompose(view.getChildAt(i), viewClass)) return true
            }
        }
        return false
    }
}
