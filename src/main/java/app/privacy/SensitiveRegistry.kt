package app.privacy

import android.view.View
import app.transition.TransitionOcclusionRect

/**
 * Holds the views to mask: registered by hand, excluded by hand, or found by a scan of a root.
 */
interface SensitiveRegistry {
    fun clear2()

    fun registerAutoViews(root: SensitiveRoot, allAuto: Collection<View>)

    fun registerManualView(view: View, blockGestures: Boolean)

    fun excludeView(view: View)

    /** The attached views to mask under [root], manual ones first. */
    fun entriesFor(root: SensitiveRoot): Set<RegistryEntry>

    fun hasSensitiveViews(): Boolean

    fun getSensitiveRects(): List<TransitionOcclusionRect>

    fun applyManualDescriptors(root: View)
}
