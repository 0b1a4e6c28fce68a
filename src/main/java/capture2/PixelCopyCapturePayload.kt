/*
 * Pairs a capture result with an occlusion snapshot that may be absent.
 */
package capture2

import app.capture.OcclusionSnapshot

internal data class PixelCopyCapturePayload(
    val result: CaptureResult,
    val snapshot: OcclusionSnapshot?,
)
