package snapshot

import com.uxcam.screenaction.models.UXCamView
import gesture.GestureListener

/**
 * The views and screen actions found under a touch point when the finger went down. Views are
 * ordered innermost first, so the first responsive one is the view the touch most likely meant.
 */
class ScreenActionSnapshot(
    private val views: List<UXCamView>,
    private val actions: List<GestureListener>,
) {
    fun isEmpty(): Boolean = views.isEmpty() && actions.isEmpty()

    fun getViews(): List<UXCamView> = views

    /**
     * The screen action whose bounds contain the point; where several do, the smallest one (the
     * innermost element) wins. Null when none does.
     */
    fun findActionAt(x: Int, y: Int): GestureListener? =
        actions
            .filter { it.getBounds()?.contains(x, y) == true }
            .minByOrNull { it.getBounds()!!.width().toLong() * it.getBounds()!!.height() }

    companion object {
        /** No views and no screen actions. */
        @JvmField
        val EMPTY = ScreenActionSnapshot(emptyList(), emptyList())
    }
}
