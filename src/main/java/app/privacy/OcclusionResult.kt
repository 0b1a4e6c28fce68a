package app.privacy

import com.uxcam.screenaction.models.UXCamOccludeView

/**
 * What one occlusion check found: the views to occlude, the views it left visible and, when the
 * check could not run, why.
 */
data class OcclusionResult(
    val occludeViews: List<UXCamOccludeView>,
    val visibleViews: List<UXCamOccludeView>,
    val failureReason: String?
)
