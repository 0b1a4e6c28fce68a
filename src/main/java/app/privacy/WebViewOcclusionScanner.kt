package app.privacy

import android.app.Activity
import android.content.res.Resources
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import app.capture.FeatureFlags
import app.framelock.AgentScript
import app.framelock.BooleanCallbackAdapter
import app.framelock.OcclusionBridge
import app.framelock.OnFalseCallback
import app.framelock.PayloadParser
import capture.ComposeGroup
import capture.MarkerSource
import capture.TimedRectSample
import capture.collectWebViews
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import occlusion.OcclusionManager
import org.json.JSONArray
import java.util.WeakHashMap

/**
 * Scans WebViews for occluded input fields by evaluating JavaScript to get bounding rects.
 */
class WebViewOcclusionScanner(
    private val timeoutMillis: Long,
    private val store: MarkerSource?,
) {


	// Agent state per WebView. WeakHashMap so it never pins a destroyed WebView.
	private val agentStates = WeakHashMap<WebView, AgentState>()

	private fun onAgentGone(ocm: OcclusionManager,
							webView: WebView,
							url: String?,
							diag: Boolean,
							phase: String) {
		// The entries stamped for this WebView are invalidated, and a new frame is requested so
		// its old rects are not reused. Removing the state makes the next pass bootstrap again.
		val id = System.identityHashCode(webView)
		ocm.getTimer().invalidate(id)
		ocm.getOcclusionController()?.requestFrame(id)
		agentStates.remove(webView)
		if (diag) Log.d(
			"UXCam-FrameLock",
			"INJECT " +
					"wv=$id $phase url=${url ?: "-"} " +
					"agent gone; will re-bootstrap"
		)
	}

	/**
	 * Tracks what is installed in the document at [url], so a new document
	 * (url changed) is bootstrapped again.
	 */
	data class AgentState(val url: String?,
						  val installed: Boolean,
						  val polled: Boolean = false)

	/**
	 * Starts the agent that is expected to be present already, then asks it
	 * to measure. If no agent is found, the document is bootstrapped.
	 */
	private fun startAgentPolled(ocm: OcclusionManager,
								 agent: AgentScript,
								 webView: WebView,
								 occludeAll: Boolean,
								 url: String?,
								 diag: Boolean) {
		/**
		 * Recorded as installed before the script answers. If the agent turns out to be missing,
		 * onAgentMissing bootstraps it and overwrites this state.
		 */
		agentStates[webView] = AgentState(url, installed = true)

		repushAgent(ocm, agent, webView, url, diag)

		val onAgentMissing: () -> Unit = {
			if (diag) Log.d(
				"UXCam-FrameLock",
				"INJECT " +
						"wv=${System.identityHashCode(webView)} " +
						"DOC-START-MISSED url=${url ?: "-"} " +
						"no agent in the already-loaded document; bootstrapping"
			)
			injectAgent(agent, webView, occludeAll, url, diag)
		}
		/**
		 * occludeAll interpolates as the JavaScript literal true or false.
		 */
		val configJson = "{\"occludeAll\":$occludeAll}"
		AgentScript.evaluateAgentJs(
			webView,
			"(function(){try{if(!(window.UXCam&&window.UXCam.onWebViewStampFrame)){return 0;}" +
					"if(!window.UXCamWebViewAgent){return 0;}" +
					"window.UXCamWebViewAgent.start($configJson);" +
					"window.UXCamWebViewAgent.measureNow&&window.UXCamWebViewAgent.measureNow();" +
					"return 1;}catch(e){return 0;}})();",
			BooleanCallbackAdapter(OnFalseCallback(onAgentMissing))
		)
	}

	/**
	 * Drives a polled agent: starts it, requests a measurement and drains the
	 * pending payload, which is handed to [OcclusionBridge.injectRects].
	 */
	private fun pollAgent(ocm: OcclusionManager,
						  agent: AgentScript,
						  webView: WebView,
						  occludeAll: Boolean,
						  url: String?,
						  diag: Boolean) {
		repushAgent(ocm, agent, webView, url, diag)

		val id = System.identityHashCode(webView)
		val onResult: (String) -> Unit = { raw ->
			if (diag) {
				Log.d(
					"UXCam-FrameLock",
					"INJECT wv=$id POLL url=${url ?: "-"} delivered a payload of ${raw.length} chars"
				)
			}
			OcclusionBridge.injectRects(id, raw)
		}
		val onFalse: () -> Unit = {
			onAgentGone(ocm, webView, url, diag, "POLL-LOST")
		}
		val configJson = "{\"occludeAll\":$occludeAll,\"polled\":true}"
		AgentScript.evaluateAgentJs(
			webView,
			"(function(){try{var a=window.UXCamWebViewAgent;if(!(a&&a.pendingPayload)){return 0;}" +
					"a.start($configJson);a.measureNow&&a.measureNow();" +
					"var p=a.pendingPayload();return p?p:1;}catch(e){return 0;}})();",
			PayloadParser(onPayload = onResult, onMissing = onFalse)
		)
	}

	/**
	 * Bootstraps the document agent when the UXCam bridge is present and
	 * starts it. If the bridge is missing, the agent is installed in polled
	 * mode instead.
	 */
	private fun injectAgent(agent: AgentScript, webView: WebView,
							occludeAll: Boolean, url: String?, diag: Boolean) {
		val id = System.identityHashCode(webView)
		val ocm = OcclusionManager.getInstance()
		ocm.getTimer().invalidate(id)
		ocm.getOcclusionController()?.requestFrame(id)
		// Marked as not installed until the agent confirms its start.
		agentStates[webView] = AgentState(url, installed = false)
		val onResult: (Boolean) -> Unit = onResult@{ started ->
			if (started) {
				agentStates[webView] = AgentState(url, installed = true)
				if (diag) Log.d(
					"UXCam-FrameLock",
					"INJECT " +
							"wv=$id INSTALLED url=${url ?: "-"} " +
							"agent started, occludeAll=$occludeAll"
				)
				return@onResult
			}
			if (diag) Log.d(
				"UXCam-FrameLock",
				"INJECT wv=$id DECLINED url=${url ?: "-"} " +
						"no UXCam.onWebViewStampFrame bridge in this document; installing polled"
			)
			installPolled(agent, webView, occludeAll, url, diag)
		}
		val configJson = "{\"occludeAll\":$occludeAll}"
		// agentJs is evaluated only when no agent exists yet, so an agent already in the document
		// is reused rather than installed twice.
		val js = "(function(){try{if(!(window.UXCam&&window.UXCam.onWebViewStampFrame)){return 0;}" +
				"if(!window.UXCamWebViewAgent){" + agent.agentJs + "}" +
				"if(!window.UXCamWebViewAgent){return 0;}" +
				"window.UXCamWebViewAgent.start($configJson);" +
				"window.UXCamWebViewAgent.repush&&window.UXCamWebViewAgent.repush();" +
				"return 1;}catch(e){return 0;}})();"
		AgentScript.evaluateAgentJs(webView, js, BooleanCallbackAdapter(onResult))
	}

	/**
	 * Installs the agent in polled mode: it keeps its measurement in
	 * `pendingPayload` for [pollAgent] to drain.
	 */
	private fun installPolled(agent: AgentScript, webView: WebView,
							  occludeAll: Boolean, url: String?, diag: Boolean) {
		// A failed polled install leaves the state as injectAgent set it: not installed, same URL.
		val onResult: (Boolean) -> Unit = onResult@{ started ->
			if (started) {
				agentStates[webView] = AgentState(
					url, installed = true, polled = true
				)
			}
			if (diag) Log.d(
				"UXCam-FrameLock",
				"INJECT " +
						"wv=${System.identityHashCode(webView)} " +
						"${if (started) "POLLED-INSTALL" else "POLLED-DECLINED"} " +
						"url=${url ?: "-"} " +
						(if (started) "agent started in polled mode, " +
								"occludeAll=$occludeAll"
						else "no polled-capable agent in this document; " +
								"watching for the bridge")
			)
		}
		val configJson = "{\"occludeAll\":$occludeAll,\"polled\":true}"
		val js = "(function(){try{if(!window.UXCamWebViewAgent){" + agent.agentJs + "}" +
				"if(!(window.UXCamWebViewAgent&&window.UXCamWebViewAgent.pendingPayload)){return 0;}" +
				"window.UXCamWebViewAgent.start($configJson);" +
				"window.UXCamWebViewAgent.repush&&window.UXCamWebViewAgent.repush();" +
				"return 1;}catch(e){return 0;}})();"
		AgentScript.evaluateAgentJs(webView, js, BooleanCallbackAdapter(onResult))
	}

	/**
	 * Asks the document agent to push its measurement again when the store
	 * holds no push for this WebView.
	 */
	private fun repushAgent(ocm: OcclusionManager, agent: AgentScript,
							webView: WebView, url: String?, diag: Boolean) {
		val id = System.identityHashCode(webView)
		// A re-push is requested only when the timer holds no push for this WebView. Otherwise
		// this returns without touching the document.
		val storeEmpty = id !in ocm.getTimer().pushes
		if (!storeEmpty) return
		if (diag) Log.d(
			"UXCam-FrameLock",
			"INJECT wv=$id " +
					"REPUSH-EMPTY-STORE url=${url ?: "-"} " +
					"agent installed but this store has no push from it"
		)
		val onFalse: () -> Unit = {
			onAgentGone(ocm, webView, url, diag, "REPUSH-LOST")
		}
		AgentScript.evaluateAgentJs(
			webView,
			"(function(){try{if(window.UXCamWebViewAgent){window.UXCamWebViewAgent.repush();return 1;}}catch(e){}return 0;})();",
			// the agent is missing: drop its state and bootstrap again
			BooleanCallbackAdapter(OnFalseCallback(onFalse))
		)
	}

	/**
	 * Pick the sample closest to [screenshotAtMs].
	 * Returns null if there are no samples.
	 */
	private fun pickNearest(
		group: Int,
		url: String?,
		samples: List<TimedRectSample>,
		screenshotAtMs: Long,
	): ComposeGroup? {
		if (samples.isEmpty()) return null
		val best = samples.minByOrNull { abs(it.timestampMs - screenshotAtMs) } ?: samples.first()
		return ComposeGroup(
			id = group,
			rects = best.rects,
			url = url,
			scrollX = best.scrollX,
			scrollY = best.scrollY,
			timestampMs = screenshotAtMs,
			fallback = false,
			samples = samples
		)
	}

	/**
	 * Bounding box containing all rects. Empty input → zero rect.
	 */
	private fun unionRects(rects: List<RectF>): RectF {
		// Without this check, the fold would return its inverted MAX_VALUE seed.
		if (rects.isEmpty()) return RectF()
		return rects.fold(RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)) { acc, r ->
			RectF(
				min(acc.left, r.left),
				min(acc.top, r.top),
				max(acc.right, r.right),
				max(acc.bottom, r.bottom)
			)
		}
	}

	/**
	 * Overlap ratio: intersection / union of two boxes (IoU).
	 * Returns 1.0 if identical, 0.0 if disjoint.
	 */
	private fun overlapRatio(a: RectF, b: RectF): Float {
		val left = max(a.left, b.left)
		val top = max(a.top, b.top)
		val right = min(a.right, b.right)
		val bottom = min(a.bottom, b.bottom)

		if (left >= right || top >= bottom) return 0f

		val intersection = (right - left) * (bottom - top)
		val areaA = (a.right - a.left) * (a.bottom - a.top)
		val areaB = (b.right - b.left) * (b.bottom - b.top)
		val union = areaA + areaB - intersection

		// A union of zero area, from two degenerate boxes, yields 0 rather than NaN.
		return if (union > 0f) intersection / union else 0f
	}

	/**
	 * True if the page moved between the first two samples: a different
	 * rect count, a low overlap of their bounding boxes, or a vertical
	 * shift of at least 6dp.
	 */
	private fun hasMoved(samples: List<TimedRectSample>): Boolean {
		// Only the first two samples are compared.
		if (samples.size < 2) return false
		val a = samples[0]
		val b = samples[1]
		if (a.rects.size != b.rects.size) return true

		val ua = unionRects(a.rects)
		val ub = unionRects(b.rects)

		// Example: boxes (0,0,10,10) and (0,5,10,15) overlap 50 of a 150 union, a ratio of 0.33,
		// which counts as movement.
		if (overlapRatio(ua, ub) < 0.9f) return true

		// If system resources are unavailable, density 1 is assumed. At density 2.625, epsilon is
		// 15.75 px.
		val density = try { Resources.getSystem().displayMetrics.density } catch (_: Throwable) { 1f }
		val epsilon = 6 * density
		return abs(ub.top - ua.top) >= epsilon
	}

	/**
	 * A result of "null" or "\"null\"" is treated as no rects. The outer
	 * quotes of the returned string are stripped, then each rect is parsed
	 * as a 4-element integer array via [JSONArray].
	 */
	private fun parseRects(rawJsonString: String?, activity: Activity): List<RectF> {
		// A one-character result cannot hold two quotes plus content, and substring(1, 0) would
		// throw.
		if (rawJsonString.isNullOrEmpty() || rawJsonString.length == 1) return emptyList()
		if (rawJsonString == "null" || rawJsonString == "\"null\"") return emptyList()

		val list = mutableListOf<RectF>()
		try {
			// evaluateJavascript hands back the script's result JSON-encoded, so JSON.stringify
			// output arrives wrapped in quotes. Dropping the first and last character leaves the
			// bare array text. This works because the array holds only numbers, so nothing inside
			// is escaped.
			val jsonWithoutBrackets = rawJsonString.substring(1, rawJsonString.length - 1)
			val array = JSONArray(jsonWithoutBrackets)
			for (i in 0 until array.length()) {
				val rect = array.getJSONArray(i)
				val x0 = rect.getInt(0).toFloat()
				val y0 = rect.getInt(1).toFloat()
				val x1 = rect.getInt(2).toFloat()
				val y1 = rect.getInt(3).toFloat()

				// Corners are sorted so the rect stays well-formed even if the script reports
				// right before left or bottom before top.
				val r = RectF(
					minOf(x0, x1),
					minOf(y0, y1),
					maxOf(x0, x1),
					maxOf(y0, y1)
				)
				list.add(r)
			}
		} catch (_: Exception) {
			// Return what we've successfully parsed so far
		}
		return list
	}

	/**
	 * Scans all WebViews under [views] on the main thread. If the scan does
	 * not finish within [scanTimeoutMillis], the stored result of each
	 * WebView is returned, marked as fallback.
	 */
	suspend fun scanViews(
		activity: Activity,
		views: List<View>,
		occludeAll: Boolean,
		scanTimeoutMillis: Long,
	): List<ComposeGroup> {
		val scanned = withTimeoutOrNull(scanTimeoutMillis) {
			withContext(Dispatchers.Main) {
				val webViews = ArrayList<WebView>()
				for (v in views) {
					collectWebViews(v, webViews)
				}
				if (webViews.isEmpty()) return@withContext emptyList<ComposeGroup>()

				if (FeatureFlags.isEnabled("webview_occlusion_diagnostics")) Log.d(
					"UXCam-FrameLock",
					"SKIP SCAN webViews=${webViews.size}"
				)
				if (FeatureFlags.isEnabled("marker_based_occlusion")) {
					processWebViews(activity, webViews, occludeAll)
				}
				scanEachWebView(webViews, activity, occludeAll)
			}
		}
		// An empty list from a completed scan is returned as is and is not treated as a timeout.
		if (scanned != null) return scanned

		val webViews = ArrayList<WebView>()
		for (v in views) {
			collectWebViews(v, webViews)
		}
		// On timeout, only WebViews that have a stored result appear, so the list may be empty.
		val fallback = ArrayList<ComposeGroup>()
		for (webView in webViews) {
			val id = System.identityHashCode(webView)
			// The copy is flagged fallback, and the stored entry itself is left unchanged.
			val cached = store?.get(id)?.copy(fallback = true)
			if (cached != null) {
				fallback.add(cached)
			}
		}
		return fallback
	}

	/**
	 * Drives the document agent of each WebView: tracks URL changes, handles
	 * WebViews with JavaScript disabled and picks the install, start, poll or
	 * bridge-check path from the stored [AgentState].
	 */
	private fun processWebViews(activity: Activity, webViews: List<WebView>, occludeAll: Boolean) {
		try {
			val ocm = OcclusionManager.getInstance()
			val diag = FeatureFlags.isEnabled("webview_occlusion_diagnostics")
			val agent = ocm.loadAgentScript(activity)
			// Without the agent script, no WebView in this pass is driven.
			if (agent == null) {
				if (diag) {
					Log.d("UXCam-FrameLock", "SKIP reason=injector-null (assets failed to load)")
				}
				return
			}
			val docStart = ocm.getAgentBundle(activity)
			for (webView in webViews) {
				val url = webView.url
				val id = System.identityHashCode(webView)
				val timer = ocm.getTimer()
				// With a null URL the known URL is left unchanged, so drift is not detected on
				// this pass.
				if (url != null) {
					val knownUrl = timer.urls[id]
					if (knownUrl == null) {
						timer.urls[id] = url
					} else if (knownUrl != url) {
						// A new document replaced the stamped one
						timer.invalidate(id)
						timer.urls[id] = url
						ocm.getOcclusionController()?.requestFrame(id)
						if (diag) Log.d(
							"UXCam-FrameLock",
							"INJECT wv=$id URL-DRIFT url=$url stamped document is gone; entries dropped"
						)
					}
				}
				// This comes before every agent path because none of the scripts can run with
				// JavaScript off.
				if (handleJsDisabled(ocm, webView, url, diag)) continue

				val hasDocStartScript = docStart?.isInstalled(webView) == true
				val state = agentStates[webView]
				// Branch order matters. A polled agent for the same document is drained first. A
				// document-start script is tried next. Only then does the stored state decide
				// between re-starting, waiting for the bridge, or a fresh install.
				if (state != null && state.installed && state.polled && state.url == url) {
					pollAgent(ocm, agent, webView, occludeAll, url, diag)
					continue
				}
				// This is skipped while state.installed is false, so an install or bridge wait
				// already under way is not restarted.
				if (hasDocStartScript && (state == null || state.installed)) {
					startAgentPolled(ocm, agent, webView, occludeAll, url, diag)
					continue
				}
				if (state != null && state.url == url) {
					if (state.installed) {
						repushAgent(ocm, agent, webView, url, diag)
						val onAgentMissing: () -> Unit = {
							onAgentGone(ocm, webView, url, diag, "CONFIG-LOST")
						}
						val configJson = "{\"occludeAll\":$occludeAll}"
						AgentScript.evaluateAgentJs(
							webView,
							"(function(){try{if(!(window.UXCam&&window.UXCam.onWebViewStampFrame)){return 0;}" +
									"if(!window.UXCamWebViewAgent){return 0;}" +
									"window.UXCamWebViewAgent.start($configJson);" +
									"window.UXCamWebViewAgent.measureNow&&window.UXCamWebViewAgent.measureNow();" +
									"return 1;}catch(e){return 0;}})();",
							BooleanCallbackAdapter(OnFalseCallback(onAgentMissing))
						)
						continue
					}
					// Not installed in this document yet: wait until the bridge is reachable
					val onResult: (Boolean) -> Unit = { reachable ->
						if (reachable) {
							agentStates.remove(webView)
						}
						if (diag) Log.d(
							"UXCam-FrameLock",
							"INJECT wv=${System.identityHashCode(webView)} " +
									"${if (reachable) "BRIDGE-READY" else "WAITING-FOR-BRIDGE"} " +
									"url=${url ?: "-"} " +
									"UXCam.onWebViewStampFrame reachable=$reachable"
						)
					}
					AgentScript.evaluateAgentJs(
						webView,
						"(function(){try{return (window.UXCam&&window.UXCam.onWebViewStampFrame)?1:0;}catch(e){return 0;}})();",
						BooleanCallbackAdapter(onResult)
					)
					continue
				}
				injectAgent(agent, webView, occludeAll, url, diag)
			}
		} catch (_: Throwable) {
		}
	}

	/**
	 * Runs each WebView scan as its own coroutine, awaits them all and drops
	 * the WebViews without a result.
	 */
	private suspend fun scanEachWebView(
		webViews: List<WebView>,
		activity: Activity,
		occludeAll: Boolean,
	): List<ComposeGroup> = coroutineScope {
		// Every scan runs on the main thread, so scans interleave only while waiting for their
		// script results. A WebView with no result is dropped without affecting the others.
		webViews
			.map { webView -> async { scanWebView(activity, webView, occludeAll) } }
			.awaitAll()
			.filterNotNull()
	}

	/**
	 * Scan a single WebView twice for movement detection and pick the sample
	 * nearest to the time after the first read. On failure or movement the
	 * stored result is returned, marked as fallback.
	 */
	suspend fun scanWebView(
		activity: Activity,
		webView: WebView,
		occludeAll: Boolean,
	): ComposeGroup? = withContext(Dispatchers.Main) {
		val id = System.identityHashCode(webView)
		try {
			val url = webView.url

			// Sample twice for movement detection
			val samples = mutableListOf<TimedRectSample>()

			// First sample
			val first = evaluateRects(activity, webView, occludeAll)
			if (first == null) {
				// Evaluation failure - return last known
				return@withContext store?.get(id)?.copy(fallback = true)
			}
			samples.add(first)

			// The time is taken between the two reads, so the first sample precedes it and the
			// second follows it. pickNearest keeps whichever read finished closer.
			val screenshotAtMs = SystemClock.uptimeMillis()

			// Second sample
			val second = evaluateRects(activity, webView, occludeAll) ?: run {
				// No second sample - return single
				val group = pickNearest(id, url, samples, screenshotAtMs)
				if (group != null) markAnswered(id)
				return@withContext group
			}
			samples.add(second)

			// Page moved between samples - prefer the stored result if there is one
			if (hasMoved(samples)) {
				val cached = store?.get(id)
				if (cached != null) {
					return@withContext cached.copy(fallback = true)
				}
			}

			val pick = pickNearest(id, url, samples, screenshotAtMs)

			// Mark answered and cache
			if (pick != null && !pick.fallback) {
				markAnswered(id)
				store?.storeSnapshot(id, pick)
			}

			pick

		} catch (_: Exception) {
			store?.get(id)?.copy(fallback = true)
		}
	}

	/**
	 * Records [id] as answered, even when its rects are empty.
	 */
	private fun markAnswered(id: Int) {
		try { OcclusionManager.getInstance().getTimer().answered[id] = true } catch (_: Throwable) { }
	}

	/**
	 * Returns true if JavaScript is disabled in [webView]: no agent and no scan
	 * can run there, so it is recorded as answered with no rects.
	 */
	private fun handleJsDisabled(ocm: OcclusionManager, webView: WebView, url: String?, diag: Boolean): Boolean {
		val jsEnabled = try {
			webView.settings.javaScriptEnabled
		} catch (_: Throwable) {
			// If the settings cannot be read, JavaScript is assumed enabled and the agent paths
			// still run.
			return false
		}
		if (jsEnabled) {
			// Re-enabled JavaScript clears the earlier mark.
			ocm.getTimer().jsDisabled.remove(System.identityHashCode(webView))
			return false
		}
		val id = System.identityHashCode(webView)
		// Checked before marking, so the log line is written only the first time this WebView is
		// answered.
		val alreadyAnswered = ocm.getTimer().answered.containsKey(id)
		ocm.getTimer().jsDisabled.add(id)
		ocm.getTimer().answered[id] = true
		if (diag && !alreadyAnswered) Log.d(
			"UXCam-FrameLock",
			"INJECT wv=$id JS-DISABLED url=${url ?: "-"} " +
					"no agent and no scan are possible here; treated as answered-empty"
		)
		return true
	}

	/**
	 * Evaluate JS in a single WebView and parse rects.
	 * Returns null after [timeoutMillis] or on failure.
	 */
	private suspend fun evaluateRects(
		activity: Activity,
		webView: WebView,
		occludeAll: Boolean,
	): TimedRectSample? = withTimeoutOrNull(timeoutMillis) {
		suspendCancellableCoroutine<TimedRectSample?> { cont ->
			try {
				val rect = IntArray(2)
				// The WebView's screen offset is added inside the script so that rects come back
				// in screen pixels. Example: CSS left 10 with devicePixelRatio 2 and a WebView at
				// x=100 gives 120.
				webView.getLocationOnScreen(rect)
				val x = rect[0]
				val y = rect[1]

				// Password inputs and the uxcam-occlude class are always covered. Other text
				// inputs, inputs with no type, textareas, contenteditable and .input-field are
				// covered only with occludeAll. An element matching two rules yields two rects.
				webView.evaluateJavascript(buildOcclusionScript(x, y, occludeAll)) { result ->
					// Guard against resuming after cancellation
					if (!cont.isActive) return@evaluateJavascript

					try {
						val parsed = parseRects(result, activity)
						cont.resume(TimedRectSample(
							rects = parsed,
							scrollX = webView.scrollX,
							scrollY = webView.scrollY,
							timestampMs = SystemClock.uptimeMillis()
						))
					} catch (e: Exception) {
						if (cont.isActive) {
							cont.resume(null)
						}
					}
				}
			} catch (e: Exception) {
				if (cont.isActive) {
					cont.resume(null)
				}
			}
		}
	}

	/**
	 * JavaScript to detect occluded input fields.
	 * Returns JSON array of rects in screen coordinates: [[x0,y0,x1,y1], ...]
	 */
	private fun buildOcclusionScript(x: Int, y: Int, occludeAllTextFields: Boolean): String = """
            (function(){
                var webviewX=$x;
                var webviewY=$y;
                var occludeAllTextFields=$occludeAllTextFields;
                var rects=[];

                function hideInput(){
                    var x=document.getElementsByTagName('input');
                    for(var i=0;i<x.length;i++){
                        var t='';try{t=(x[i].type||'').toLowerCase();}catch(e){}
                        var isTextual=(['text','email','number','search','tel','url','password','datetime','datetime-local','month','week','time','color'].indexOf(t)>=0)||t=='';
                        if(t==='password'||(occludeAllTextFields&&isTextual)){
                            var r=x[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }
                }

                function hideTextarea(){
                    if(!occludeAllTextFields) return;
                    try{
                        var ta=document.getElementsByTagName('textarea');
                        for(var i=0;i<ta.length;i++){
                            var r=ta[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }catch(e){}
                }

                function hideEditableAndClass(){
                    if(!occludeAllTextFields) return;
                    try{
                        var nodes=document.querySelectorAll('[contenteditable],.input-field');
                        for(var i=0;i<nodes.length;i++){
                            var r=nodes[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }catch(e){}
                }

                function hideUxcamOccludeClass(){
                    var x=document.getElementsByClassName('uxcam-occlude');
                    for(var i=0;i<x.length;i++){
                        var r=x[i].getBoundingClientRect();
                        occlude(r);
                    }
                }

                function getComputedViewportTranslation(){
                    var t={x:0,y:0};
                    try{
                        if(window.visualViewport){
                            t.x=window.visualViewport.offsetLeft||0;
                            t.y=window.visualViewport.offsetTop||0;
                        }
                    }catch(e){}
                    return t;
                }

                function occlude(rect){
                    var tr=getComputedViewportTranslation();
                    var scale=1;
                    try{
                        if(window.visualViewport&&window.visualViewport.scale){
                            scale=window.visualViewport.scale;
                        }
                    }catch(e){}
                    var sx=(rect.left-tr.x)*scale;
                    var sy=(rect.top-tr.y)*scale;
                    var sr=(rect.right-tr.x)*scale;
                    var sb=(rect.bottom-tr.y)*scale;
                    var left=sx*window.devicePixelRatio+window.screenX+webviewX;
                    var top=sy*window.devicePixelRatio+window.screenY+webviewY;
                    var right=sr*window.devicePixelRatio+window.screenX+webviewX;
                    var bottom=sb*window.devicePixelRatio+window.screenY+webviewY;
                    rects.push([parseInt(left),parseInt(top),parseInt(right),parseInt(bottom)]);
                }

                hideUxcamOccludeClass();
                hideInput();
                hideTextarea();
                hideEditableAndClass();
                return JSON.stringify(rects);
            })()
        """.trimIndent()

	/**
	 * Drives the document agents of all WebViews under [rootView].
	 */
	fun scanRootView(activity: Activity, rootView: View, occludeAll: Boolean) {
		if (!FeatureFlags.isEnabled("marker_based_occlusion")) return
		try {
			val webViews = ArrayList<WebView>()
			collectWebViews(rootView, webViews)
			if (webViews.isEmpty()) return
			processWebViews(activity, webViews, occludeAll)
		} catch (_: Throwable) {
			// Never let scan errors break capture.
		}
	}

	companion object {
	}
}
