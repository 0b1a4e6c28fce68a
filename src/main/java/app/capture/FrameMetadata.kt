/*
 * Immutable record of how and when one frame was captured; every field has a default.
 */
package app.capture

data class FrameMetadata(
    val captureMethod: String = "",
    val captureTimeMs: Long = 0L,
    val screenDensity: Float = 0f,
    val orientation: Int = 0,
    val occlusionApplied: Boolean = false,
    val webViewFrameLockDropped: Boolean = false
)
