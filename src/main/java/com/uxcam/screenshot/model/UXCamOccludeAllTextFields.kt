package com.uxcam.screenshot.model

/**
 * Masks every text field of the screens it applies to.
 */
class UXCamOccludeAllTextFields(
    override val isWithoutGesture: Boolean = true,
    override val screens: List<String>? = null,
    override val excludeMentionedScreens: Boolean = false
) : UXCamOcclusion
