package app.capture

/**
 * Memory limits of the capture pipeline for this device.
 */
data class MemoryBudget(
    val maxMaskPixels: Long,
    val bitmapPoolSize: Int,
    val memoryPressureThreshold: Float,
    val allowBackgroundProcessing: Boolean,
    val backpressureThreshold: Float
)
