/*
 * Blur outcome: applied flag, backend name, downscale factor (1 if unscaled).
 */
package app.blur

data class BlurResult(
    val applied: Boolean,
    val backend: String,
    val scaleFactor: Float
)
