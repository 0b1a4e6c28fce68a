/*
 * Holds immutable AI text occlusion settings, which can only be created through the nested
 * Builder.
 */
package com.uxcam.screenshot.model

import ocr.OcrLanguage

class UXCamAITextOcclusion private constructor(
    override val isWithoutGesture: Boolean,
    override val screens: List<String>?,
    override val excludeMentionedScreens: Boolean,
    val language: OcrLanguage
) : UXCamOcclusion {

    /**
     * Defaults to no screen list, excludeMentionedScreens false, withoutGesture true and LATIN
     * language.
     */
    class Builder {
        private var screens: List<String>? = null
        private var excludeMentionedScreens: Boolean = false
        private var withoutGesture: Boolean = true
        private var language: OcrLanguage = OcrLanguage.LATIN

        fun setWithoutGesture(isWithoutGesture: Boolean): Builder {
            withoutGesture = isWithoutGesture
            return this
        }

        fun setLanguage(language: OcrLanguage): Builder {
            this.language = language
            return this
        }

        /**
         * screens and excludeMentionedScreens have no setters here, so every built instance keeps
         * their defaults.
         */
        fun build(): UXCamAITextOcclusion {
            return UXCamAITextOcclusion(
                isWithoutGesture = withoutGesture,
                screens = screens,
                excludeMentionedScreens = excludeMentionedScreens,
                language = language
            )
        }
    }
}
