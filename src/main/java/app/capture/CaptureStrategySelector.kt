package app.capture

import android.os.Build

/**
 * Picks how a frame is captured: the device profile's mode, until PixelCopy fails
 * [MAX_PIXEL_COPY_FAILURES] times in a row; with fallback enabled, frames are then drawn from the
 * views instead.
 */
class CaptureStrategySelector(
    private val resolver: CaptureConfigResolver,
    private val telemetry: CaptureReporter,
    private val config: OrchestratorConfig,
) {
    @Volatile
    private var pixelCopyFailures = 0

    fun select(): CaptureMode {
        val mode = resolver.getCaptureConfig().mode
        if (mode == CaptureMode.PIXEL_COPY && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CaptureMode.LEGACY_DRAW
        if (mode == CaptureMode.PIXEL_COPY && config.enableFallback && pixelCopyFailures >= MAX_PIXEL_COPY_FAILURES) {
            return CaptureMode.LEGACY_DRAW
        }
        // No surface-control capture is implemented; it draws the views as well.
        return if (mode == CaptureMode.SURFACE_CONTROL_EXPERIMENTAL) CaptureMode.LEGACY_DRAW else mode
    }

    /** Records the outcome of a capture in [mode]; a PixelCopy failure counts toward the fallback. */
    fun onCaptured(mode: CaptureMode, success: Boolean) {
        if (mode != CaptureMode.PIXEL_COPY) return
        if (success) {
            pixelCopyFailures = 0
        } else if (++pixelCopyFailures == MAX_PIXEL_COPY_FAILURES && config.enableFallback) {
            telemetry.recordTransition(CaptureMode.PIXEL_COPY, CaptureMode.LEGACY_DRAW, "pixel_copy_failures")
        }
    }

    fun release() {
        pixelCopyFailures = 0
    }

    private companion object {
        const val MAX_PIXEL_COPY_FAILURES = 3
    }
}
