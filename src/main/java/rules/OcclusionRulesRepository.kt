package rules

import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.model.UXCamOcclusion
import java.util.concurrent.CopyOnWriteArrayList
import occlusion2.OcclusionConverter
import occlusion2.OcclusionStore
import occlusion2.ScreenName

/**
 * The screen occlusions set by the app or the dashboard, looked up by screen name. The dashboard's
 * rules (the verify answer's, in [store]) come first. An occlusion the app adds with no screens
 * applies to every screen; with screens, only to those, or to all others when it excludes the
 * screens it names.
 */
class OcclusionRulesRepository internal constructor(private val store: OcclusionStore) {
    private val occlusions = CopyOnWriteArrayList<UXCamOcclusion>()

    fun add(occlusion: UXCamOcclusion) {
        occlusions.add(occlusion)
    }

    /** The dashboard's occlusion of [screenName], else the latest added occlusion that applies to it, or null. */
    fun find(screenName: String): UXCamOcclusion? {
        val decision = store.getDecision(ScreenName(screenName))
        return OcclusionConverter.toUXCamOcclusion(decision)
            ?: decision.viewLevel?.let { UXCamOccludeAllTextFields() }
            ?: occlusions.lastOrNull { appliesTo(it, screenName) }
    }

    private fun appliesTo(occlusion: UXCamOcclusion, screenName: String): Boolean {
        val screens = occlusion.screens
        if (screens.isNullOrEmpty()) return true
        return (screenName in screens) != occlusion.excludeMentionedScreens
    }
}
