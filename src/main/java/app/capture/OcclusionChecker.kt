package app.capture

import android.app.Activity

/**
 * How a capture request's occlusions are painted, for the app the keys belong to: the AI text
 * pass only when it was switched on (an AI-text occlusion was configured).
 */
class OcclusionChecker(
    val licenseKey: String?,
    val appKey: String?,
) {
    @Suppress("UNUSED_PARAMETER")
    fun resolve(activity: Activity, screenTagName: String?, occlusionScreenName: String?): OcclusionConfig =
        OcclusionConfig(isAITextOcclusionEnabled = FeatureFlags.isEnabled("ai_text_occlusion"))

    companion object FACTORY {
        fun create(licenseKey: String?, appKey: String?): OcclusionChecker = OcclusionChecker(licenseKey, appKey)
    }
}
