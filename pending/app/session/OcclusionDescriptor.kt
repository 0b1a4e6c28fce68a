package app.session

/**
 * blurRadius and color default to 0; withoutGesture has no default.
 */
internal data class OcclusionDescriptor(
    val type: OcclusionType,
    val blurRadius: Int = 0,
    val color: Int = 0,
    val withoutGesture: Boolean
)
