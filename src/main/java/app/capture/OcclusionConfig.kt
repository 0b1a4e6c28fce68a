package app.capture

import android.graphics.Color

/**
 * How occluded areas are painted: the fill colour, and whether blur may use the GPU and the AI
 * text pass may run.
 */
data class OcclusionConfig(
    val occlusionColor: Int = Color.BLACK,
    val isGPUBlurEnabled: Boolean = true,
    val isAITextOcclusionEnabled: Boolean = false
) {
    companion object FACTORY {
        fun create(): OcclusionConfig = OcclusionConfig()
    }
}
