package rules

import com.uxcam.screenshot.model.UXCamOcclusion
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The screen occlusions set by the app or the dashboard, looked up by screen name. An occlusion
 * with no screens applies to every screen; with screens, only to those, or to all others when it
 * excludes the screens it names.
 */
class OcclusionRulesRepository {
    private val occlusions = CopyOnWriteArrayList<UXCamOcclusion>()

    fun add(occlusion: UXCamOcclusion) {
        occlusions.add(occlusion)
    }

    /** The latest added occlusion that applies to [screenName], or null. */
    fun find(screenName: String): UXCamOcclusion? =
        occlusions.lastOrNull { appliesTo(it, screenName) }

    private fun appliesTo(occlusion: UXCamOcclusion, screenName: String): Boolean {
        val screens = occlusion.screens
        if (screens.isNullOrEmpty()) return true
        return (screenName in screens) != occlusion.excludeMentionedScreens
    }
}
