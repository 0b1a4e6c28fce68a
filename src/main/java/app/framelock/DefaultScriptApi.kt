package app.framelock

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * [OcclusionRect] on androidx.webkit.
 */
internal object DefaultScriptApi : OcclusionRect {
  override fun isEnabled(feature: String): Boolean = WebViewFeature.isFeatureSupported(feature)

  override fun inject(webView: WebView, script: String, allowedOriginRules: Set<String>) {
    WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOriginRules)
  }
}
