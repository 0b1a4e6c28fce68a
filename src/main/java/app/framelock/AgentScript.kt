package app.framelock

import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * The WebView agent's JavaScript, as read from the app's assets.
 */
internal class AgentScript(val agentJs: String) {
  companion object {
    /** Runs [script] in [webView]'s current document and hands its JSON result to [callback]. */
    fun evaluateAgentJs(webView: WebView, script: String, callback: ValueCallback<String>?) {
      webView.evaluateJavascript(script, callback)
    }
  }
}
