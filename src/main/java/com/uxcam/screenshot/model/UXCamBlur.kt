package com.uxcam.screenshot.model

/**
 * Blurs the whole screen with a radius in dp.
 */
class UXCamBlur private constructor(
    override val isWithoutGesture: Boolean,
    override val screens: List<String>?,
    override val excludeMentionedScreens: Boolean,
    val blurRadius: Int
) : UXCamOcclusion {

    class Builder {
        private var screens: List<String>? = null
        private var excludeMentionedScreens: Boolean = false
        private var withoutGesture: Boolean = true
        private var blurRadius: Int = 0

        fun setWithoutGesture(isWithoutGesture: Boolean): Builder {
            withoutGesture = isWithoutGesture
            return this
        }

        fun setBlurRadius(blurRadius: Int): Builder {
            this.blurRadius = blurRadius
            return this
        }

        fun build(): UXCamBlur = UXCamBlur(withoutGesture, screens, excludeMentionedScreens, blurRadius)
    }
}
