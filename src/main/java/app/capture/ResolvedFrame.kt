/*
 * Immutable result for one frame: its id, an optional occlusion snapshot, WebView band data with
 * timestamps, and timing estimates.
 */
package app.capture

import capture.BandInfo

data class ResolvedFrame(
    val frameId: Int,
    val snapshot: OcclusionSnapshot?,
    val webViewBands: List<BandInfo>?,
    val webViewBandsCapturedAtMs: Long?,
    val webViewBandsStoredAtMs: Long?,
    val maxBandAgeMs: Long,
    val ringPeriodEstimateMs: Long,
    val pixelsReadyAtMs: Long?
)
