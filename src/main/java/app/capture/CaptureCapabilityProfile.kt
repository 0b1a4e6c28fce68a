package app.capture

import android.util.Size

/**
 * What this device's capture can use, resolved once by CaptureConfigResolver.
 */
data class CaptureCapabilityProfile(
    val canUsePixelCopy: Boolean,
    val hasSurfaceControl: Boolean,
    val hasHardwareAcceleration: Boolean,
    val resolution: Size,
    val mode: CaptureMode,
    val workarounds: List<CaptureQuirk>,
    val memoryBudget: MemoryBudget
)
