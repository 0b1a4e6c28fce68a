package app.privacy

import android.view.View
import com.uxcam.screenaction.models.UXCamOccludeView

/**
 * Decides which views under a root must be occluded.
 */
interface ViewOcclusionSource {
    fun collectOcclusions(
        rootView: View,
        activityName: String?,
        currentSensitiveViewsToHide: List<UXCamOccludeView>,
        blockGestures: Boolean,
        forced: Boolean
    ): OcclusionResult
}
