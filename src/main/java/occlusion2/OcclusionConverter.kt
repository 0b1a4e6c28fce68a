/*
 * Translates between internal occlusion rule kinds and UXCam occlusion models in both directions.
 * toUXCamOcclusion turns a decision's full-screen kind into a built UXCam object, and yields null
 * when the decision has none. toDecisionRule and toOcclusionType map UXCam objects back, returning
 * null for any subclass they do not list. toRules expands one UXCam occlusion into screen-scoped
 * rules.
 */
package occlusion2

import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.model.UXCamOcclusion
import com.uxcam.screenshot.model.UXCamOverlay

internal object OcclusionConverter {
    fun toUXCamOcclusion(decision: OcclusionDecision): UXCamOcclusion? {
        val kind = decision.fullScreen
        return kind?.toUXCamOcclusion()
    }

    fun FullKind.toUXCamOcclusion(): UXCamOcclusion {
        // Each branch copies the kind's fields into the matching UXCam builder, including the
        // gesture flag.
        return when (this) {
            is AITextOcclusion -> UXCamAITextOcclusion.Builder()
                .setLanguage(language).setWithoutGesture(blocksGestures)
                .build()
            is BlurOcclusion -> UXCamBlur.Builder().setWithoutGesture(withoutGesture)
                .setBlurRadius(blurRadius).build()
            is OverlayOcclusion -> UXCamOverlay.Builder().setColor(color).setWithoutGesture(withoutGesture).build()
        }
    }

    fun toOcclusionType(occlusion: UXCamOcclusion): EffectType? = when (occlusion) {
        is UXCamOverlay -> EffectType.OVERLAY
        is UXCamBlur -> EffectType.BLUR
        is UXCamOccludeAllTextFields -> EffectType.OCCLUDE_ALL_TEXT_FIELDS
        is UXCamAITextOcclusion -> EffectType.AI_TEXT
        else -> null
    }

    /**
     * OccludeAllTextFields carries no settings, so it maps to a single shared instance.
     */
    fun UXCamOcclusion.toDecisionRule(): RuleKind? = when (this) {
        is UXCamOverlay -> OverlayOcclusion(color, isWithoutGesture)
        is UXCamBlur -> BlurOcclusion(blurRadius, isWithoutGesture)
        is UXCamOccludeAllTextFields -> OccludeAllTextFields
        is UXCamAITextOcclusion -> AITextOcclusion(language, isWithoutGesture)
        else -> null
    }

    /**
     * For screens ["A","B"], setting excludeMentionedScreens gives one DefaultRule excluding A and
     * B, while clearing it gives two ScreenRules; null or empty screens give one DefaultRule
     * without exclusions.
     */
    fun toRules(occlusion: UXCamOcclusion?, source: RuleSource): List<Rule> {
        // A null occlusion, or one toDecisionRule does not recognise, yields no rules.
        val occlusionRule = occlusion?.toDecisionRule() ?: return emptyList()
        
        occlusion.screens?.takeIf { screenNames ->
            occlusion.excludeMentionedScreens && screenNames.isNotEmpty()
        }?.let { screenNames ->
            val excluded = screenNames.map(::ScreenName).toSet()
            return listOf(DefaultRule(source, occlusionRule, excluded))
        }

        return occlusion.screens?.takeIf { screenNames -> 
            screenNames.isNotEmpty() && !occlusion.excludeMentionedScreens
        }
            ?.map { ScreenRule(source, occlusionRule, ScreenName(it)) }
            ?: listOf(DefaultRule(source, occlusionRule))
    }
}
