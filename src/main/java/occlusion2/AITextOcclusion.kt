/*
 * Rule kind for AI text occlusion, reporting the AI_TEXT effect and TRANSFORM mode.
 */
package occlusion2

import ocr.OcrLanguage

internal data class AITextOcclusion(
    val language: OcrLanguage,
    val blocksGestures: Boolean
) : FullKind {

    override val type get() = EffectType.AI_TEXT
    override val mode get() = OcclusionMode.TRANSFORM
}
