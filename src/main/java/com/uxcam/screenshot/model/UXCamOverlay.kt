package com.uxcam.screenshot.model

/**
 * Covers the whole screen with one colour.
 */
class UXCamOverlay private constructor(
    override val isWithoutGesture: Boolean,
    override val screens: List<String>?,
    override val excludeMentionedScreens: Boolean,
    val color: Int
) : UXCamOcclusion {

    class Builder {
        private var screens: List<String>? = null
        private var excludeMentionedScreens: Boolean = false
        private var withoutGesture: Boolean = true
        private var color: Int = android.graphics.Color.BLACK

        fun setWithoutGesture(isWithoutGesture: Boolean): Builder {
            withoutGesture = isWithoutGesture
            return this
        }

        fun setColor(color: Int): Builder {
            this.color = color
            return this
        }

        fun build(): UXCamOverlay = UXCamOverlay(withoutGesture, screens, excludeMentionedScreens, color)
    }
}
