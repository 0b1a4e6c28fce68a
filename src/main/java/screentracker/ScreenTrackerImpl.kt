package screentracker

import com.uxcam.screenaction.models.UXCamOccludeView
import com.uxcam.screenaction.models.UXCamView
import composeprovider.ComposeRootsProvider
import composeprovider.ComposeScreenActionProvider
import gesture.GestureData
import gesture.GestureListener
import roots.RootData
import snapshotfactory.SnapshotFactory

/**
 * Takes a compose screen action under the gesture's target point when compose is available,
 * else makes the screen action of the target view.
 */
class ScreenTrackerImpl(
    private val rootsProvider: SnapshotFactory,
    private val composeScreenActionProvider: ComposeScreenActionProvider?,
    private val composeRootsProvider: ComposeRootsProvider?,
) : ScreenTracker {

    override fun dispatch(
        timeSeconds: Float,
        target: UXCamView,
        occludeViews: List<UXCamOccludeView>,
        gesture: GestureData,
        roots: List<RootData?>,
        layoutRoots: List<RootData?>,
        callback: (GestureListener?) -> Unit,
    ) {
        val targetView = target.getView().get()
        // An occluded target keeps its screen action but not the text shown in it.
        val occluded = targetView != null && occludeViews.any { it.view.get() === targetView }
        val composeAction = findComposeAction(layoutRoots.ifEmpty { roots }, gesture)
        if (composeAction != null) {
            if (occluded) composeAction.text = null
            callback(composeAction)
            return
        }
        callback(rootsProvider.create(target, occluded))
    }

    /** The smallest compose screen action containing the gesture's target point, if any. */
    private fun findComposeAction(roots: List<RootData?>, gesture: GestureData): GestureListener? {
        val actions = composeScreenActionProvider ?: return null
        val composeRoots = composeRootsProvider?.composeRoots(roots.filterNotNull()) ?: return null
        return composeRoots
            .flatMap { actions.screenActions(it, "") }
            .filter { it.getBounds()?.contains(gesture.targetX, gesture.targetY) == true }
            .minByOrNull { it.getBounds()!!.width().toLong() * it.getBounds()!!.height() }
    }
}
