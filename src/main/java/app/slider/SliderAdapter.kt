package app.slider

/**
 * One face over the slider builders: the current position, the range and limits (a null bound
 * leaves that side alone) and whether the slider is enabled.
 */
interface SliderAdapter {
    val position: Int

    fun setPosition(index: Int)

    fun setRange(min: Float?, max: Float?)

    fun setLimits(min: Float?, max: Float?)

    fun setEnabled(enabled: Boolean)
}
