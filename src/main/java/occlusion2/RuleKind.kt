package occlusion2

/**
 * The effect a rule applies, either to the whole screen or to views.
 */
sealed interface RuleKind {
    val type: EffectType
}

/** An effect over the whole screen. */
sealed interface FullKind : RuleKind {
    val mode: OcclusionMode
}

/** An effect on views of the screen. */
sealed interface ViewKind : RuleKind

internal data class BlurOcclusion(
    val blurRadius: Int,
    val withoutGesture: Boolean
) : FullKind {
    override val type get() = EffectType.BLUR
    override val mode get() = OcclusionMode.TRANSFORM
}

internal data class OverlayOcclusion(
    val color: Int,
    val withoutGesture: Boolean
) : FullKind {
    override val type get() = EffectType.OVERLAY
    override val mode get() = OcclusionMode.COVER
}

internal object OccludeAllTextFields : ViewKind {
    override val type get() = EffectType.OCCLUDE_ALL_TEXT_FIELDS
}
