package screentracker

import com.uxcam.screenaction.models.UXCamOccludeView
import com.uxcam.screenaction.models.UXCamView
import gesture.GestureData
import gesture.GestureListener
import roots.RootData

/**
 * Resolves the screen action a gesture hit (GestureTracker's action dispatcher).
 */
interface ScreenTracker {
    /**
     * Resolves the screen action of [gesture] on [target] and hands it, or null when there is
     * none, to [callback]. [roots] are the activity's window roots at the time of the gesture and
     * [layoutRoots] the roots the layout tracker last saw; [occludeViews] are the occluded views
     * on them.
     */
    fun dispatch(
        timeSeconds: Float,
        target: UXCamView,
        occludeViews: List<UXCamOccludeView>,
        gesture: GestureData,
        roots: List<RootData?>,
        layoutRoots: List<RootData?>,
        callback: (GestureListener?) -> Unit,
    )
}
