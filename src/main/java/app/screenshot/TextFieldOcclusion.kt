package app.screenshot

import android.view.View
import com.uxcam.screenaction.models.UXCamOccludeView
import occlusion2.OccludeAllTextFields
import occlusion2.OcclusionDecision
import java.lang.ref.WeakReference

/**
 * Occlusion of a text field a gesture lands on, under the screen's "occlude all text fields" rule.
 */
internal class TextFieldOcclusion {
    /**
     * The occlude views to add for [view]: one for it when [decision] occludes the screen's text
     * fields and [existing] doesn't already cover it, else none. [activityName] (may be null) is
     * stored on the new occlude view.
     */
    fun occlude(
        view: View,
        activityName: String?,
        existing: List<UXCamOccludeView>,
        stopTrackingGestures: Boolean,
        decision: OcclusionDecision,
    ): Result {
        if (decision.viewLevel != OccludeAllTextFields || existing.any { it.view.get() === view }) {
            return Result(emptyList())
        }
        val occludeView = UXCamOccludeView(false)
        occludeView.view = WeakReference(view)
        occludeView.stopTrackingGestures = stopTrackingGestures
        occludeView.activityName = activityName
        return Result(listOf(occludeView))
    }

    class Result(private val occlusions: List<UXCamOccludeView>) {
        fun getOcclusions(): List<UXCamOccludeView> = occlusions
    }
}
