package app.framelock

import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import occlusion.OcclusionManager
import app.capture.FeatureFlags
import capture.ViewportInfo
import capture.WebViewAgentPush
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Entry points for WebView occlusion callbacks. Every failure is swallowed so a
 * bad payload never reaches the caller.
 */
internal object OcclusionBridge {

  @JvmStatic
  fun injectRects(webViewIndex: Int, payloadJson: String?) {
    runCatching {
      val controller = OcclusionManager.getInstance().getTimer()
      // Read before parsing, so the push is paired with the version current when the callback
      // arrived; a WebView with no entry counts as 0.
      val version = controller.versions[webViewIndex] ?: 0L
      // A null result returns from injectRects itself, and a JSONException is caught by
      // runCatching, so neither injects nor logs.
      val push = parseDocument(webViewIndex, payloadJson, SystemClock.uptimeMillis()) ?: return
      controller.injectRects(push, version)
      if (FeatureFlags.isEnabled("webview_occlusion_diagnostics")) {
        FrameLockLog.logPush(push)
      }
    }
  }

  /** Drops the rects and bands kept for the WebView's previous document. */
  @JvmStatic
  fun clearDocument(webViewIndex: Int) {
    runCatching {
      val manager = OcclusionManager.getInstance()
      manager.getTimer().invalidate(webViewIndex)
      // The occlusion manager may be absent; the controller is still cleared.
      manager.getOcclusionController()?.clearDocument(webViewIndex)
      if (FeatureFlags.isEnabled("webview_occlusion_diagnostics")) {
        Log.d(
          "UXCam-FrameLock",
          "INJECT wv=$webViewIndex DOC-START url=- cleared the previous document's rects and bands",
        )
      }
    }
  }

  @JvmStatic
  fun clearFrame(webViewIndex: Int) {
    runCatching {
      OcclusionManager.getInstance().getOcclusionController()?.clearFrame(webViewIndex)
    }
  }

  private fun parseRects(arr: JSONArray): List<RectF> =
    (0 until arr.length()).mapNotNull {
      // Entries that are not arrays or hold fewer than four values are dropped without failing the
      // push; values past index 3 are ignored.
      val t = arr.optJSONArray(it) ?: return@mapNotNull null
      if (t.length() < 4) return@mapNotNull null
      val l = t.optInt(0).toFloat(); val tp = t.optInt(1).toFloat()
      val ri = t.optInt(2).toFloat(); val bo = t.optInt(3).toFloat()
      // Swapped corners are reordered: [30, 40, 10, 20] gives left 10, top 20, right 30, bottom
      // 40.
      RectF(minOf(l, ri), minOf(tp, bo), maxOf(l, ri), maxOf(tp, bo))
    }

  /**
   * Parses the agent's payload, which may be a JSON object or a JSON string holding one.
   * Returns null when the payload is empty, longer than 32000 chars, not an object, or
   * has no "r" array of at most 256 entries.
   */
  @Throws(JSONException::class)
  fun parseDocument(
    webViewIndex: Int,
    json: String?,
    capturedAtMs: Long,
  ): WebViewAgentPush? {
    // The length check runs before tokenizing, which bounds the parsing work.
    if (json.isNullOrEmpty() || json.length > 32000) return null
    val parsed = JSONTokener(json).nextValue().let {
      // Unwraps one level, for a payload sent as a JSON string that holds the object.
      if (it is String) JSONTokener(it).nextValue() else it
    }
    val obj = parsed as? JSONObject ?: return null
    // More than 256 entries rejects the whole payload, not just the extra entries.
    val rects = obj.optJSONArray("r")?.takeIf { it.length() <= 256 }
      ?.let { pick ->
        val seq = obj.optInt("seq", 0)
        val v = obj.optInt("v", 0)
        WebViewAgentPush(
          webViewId = webViewIndex,
          seq = seq,
          // Corners are normalized so left <= right and top <= bottom.
          rects = parseRects(pick),
          protocolVersion = v,
          agentScrollXDevicePx = obj.optInt("sx", 0),
          agentScrollYDevicePx = obj.optInt("sy", 0),
          k = obj.optDouble("k", 1.0).toFloat(),
          geometry = ViewportInfo(
            scale = obj.optDouble("vs", 1.0).toFloat(),
            offsetTop = obj.optInt("vt", 0),
            offsetLeft = obj.optInt("vl", 0),
          ),
          capturedAtMs = capturedAtMs,
        )
      }
    return rects
  }
}
