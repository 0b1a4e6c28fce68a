/*
 * Holds capture orchestration settings with defaults: timeouts and budgets in milliseconds,
 * fallback size limits, a pool byte cap, and scroll and velocity gating values.
 */
package app.capture

data class OrchestratorConfig(
    val captureTimeoutMs: Long = 5000,
    val fallbackTimeoutMs: Long = 3000,
    val enableFallback: Boolean = true,
    val fallbackMaxWidth: Int = 1080,
    val fallbackMaxHeight: Int = 1920,
    val maxPoolSizeBytes: Long = 100 * 1024 * 1024,
    val enableOcclusionProcessing: Boolean = true,
    val enableScrollDeltaCompensation: Boolean = true,
    val maxCompensationPx: Int = 100,
    val enableVelocityGating: Boolean = true,
    val velocityThresholdPxPerMs: Float = 1.25f,
    val gatingTimeoutMs: Long = 200,
    val overlayCaptureBudgetMs: Long = 750L,
    val overlayPixelCopyTimeoutMs: Long = 500L
)
