package app.framelock

import capture.WebViewGeometrySample

/**
 * Where [BandTracker] reads the current WebView geometry from.
 */
internal interface SampleSource {
  fun collect(): List<WebViewGeometrySample>
}
