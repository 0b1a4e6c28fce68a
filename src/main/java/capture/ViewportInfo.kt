package capture

/**
 * The page's visual viewport as the agent reported it: its scale and its offset from the layout
 * viewport, in CSS pixels.
 */
internal data class ViewportInfo(
    val scale: Float,
    val offsetTop: Int,
    val offsetLeft: Int,
)
