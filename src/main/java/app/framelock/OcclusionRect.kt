package app.framelock

import android.webkit.WebView

/**
 * Registers scripts that run at the start of every document a WebView loads.
 */
internal interface OcclusionRect {
  /** Whether the WebView implementation supports [feature]. */
  fun isEnabled(feature: String): Boolean

  /** Adds [script] as a document-start script for the origins matching [allowedOriginRules]. */
  fun inject(webView: WebView, script: String, allowedOriginRules: Set<String>)
}
