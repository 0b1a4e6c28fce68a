/*
 * One report for a WebView id, holding a sequence number, rects, agent scroll in device pixels, k,
 * viewport geometry and capture time.
 */
package capture

import android.graphics.RectF

internal data class WebViewAgentPush(
    val webViewId: Int,
    val seq: Int,
    val rects: List<RectF>,
    val protocolVersion: Int,
    val agentScrollXDevicePx: Int,
    val agentScrollYDevicePx: Int,
    val k: Float,
    val geometry: ViewportInfo,
    val capturedAtMs: Long
)
