package app.framelock

import android.webkit.WebView
import java.util.WeakHashMap

internal class WebViewInjector(
  private val injector: AgentScript,
  private val api: OcclusionRect = DefaultScriptApi,
) {
  /**
   * Weak keys let discarded WebViews be collected without an explicit removal.
   */
  private val injectedViews = WeakHashMap<WebView, Boolean>()

  /** Whether the start script was registered for [webView]. */
  fun isInstalled(webView: WebView): Boolean = injectedViews[webView] == true

  // Registers the agent bootstrap as a document-start script once per WebView.
  // Returns false when document-start scripts are unsupported or registration fails.
  fun injectStartScript(webView: WebView): Boolean {
    if (injectedViews[webView] == true) return true
    return runCatching {
      if (!api.isEnabled("DOCUMENT_START_SCRIPT")) return@runCatching false
      val source =
        "(function(){try{if(window.top!==window){return 0;}" +
          "if(!(window.UXCam&&window.UXCam.onWebViewStampFrame)){return 0;}" +
          "if(window.UXCam.onWebViewDocumentStart){try{window.UXCam.onWebViewDocumentStart();}catch(e){}}" +
          "if(!window.UXCamWebViewAgent){${injector.agentJs}}" +
          "if(!window.UXCamWebViewAgent){return 0;}" +
          "window.UXCamWebViewAgent.start({\"occludeAll\":true});" +
          "return 1;}catch(e){return 0;}})();"
      // Matches every origin; the script itself returns early in sub-frames.
      api.inject(webView, source, setOf("*"))
      // Set only after inject returns, so a failed attempt is retried on the next call.
      injectedViews[webView] = true
      true
    }.getOrDefault(false)
  }
}
