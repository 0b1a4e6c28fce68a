package occlusion

import android.app.ActivityManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.capture.CaptureConfigResolver
import app.capture.CaptureManager
import app.capture.CaptureOrchestrator
import app.capture.CaptureReporter
import app.capture.CaptureSessionFactory
import app.capture.CaptureStrategySelector
import app.capture.FeatureFlags
import app.capture.FrameCaptureSession
import app.capture.FrameSyncManager
import app.capture.OcclusionChecker
import app.capture.OcclusionConfig
import app.capture.OcclusionRenderer
import app.capture.OrchestratorConfig
import app.capture.ViewOcclusionCoordinator
import app.framelock.AgentScript
import app.framelock.BandDetector
import app.framelock.LayoutCache
import app.framelock.BandConfig
import app.framelock.RequestTracker
import app.framelock.TimestampWindow
import app.framelock.WebViewInjector
import app.overscroll.GeometryDefaults
import app.privacy.WebViewOcclusionScanner
import app.privacy.WebViewSnapshotCache
import capture.MarkerSource
import app.screenshot.ScreenshotModule
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Central holder for the capture and occlusion components.
 *
 * Components are created lazily on first request. The volatile fields are
 * created with double-checked locking on the internal lock.
 */
internal class OcclusionManager private constructor() {

    // Core orchestration components — initialized lazily via getPluginBridge/getOcclusionHandler/etc.
    private var bridge: CaptureConfigResolver? = null
    private var scrollController: CaptureStrategySelector? = null
    private var memoryGuard: FrameCaptureSession? = null
    private var occlusionHandler: CaptureOrchestrator? = null
    private var metricsSink: CaptureReporter? = null
    private var overlayController: CaptureManager? = null

    // Lock for double-checked locking on lazy init fields
    private val lock = ReentrantLock()

    // Occlusion renderer, created on demand under the lock
    @Volatile
    private var occlusionFilter: OcclusionRenderer? = null

    // Capture configuration, updated as the components that use it are created
    private var settings: OrchestratorConfig? = null

    // --- Lightweight occlusion state ---
    // Agent script loaded from the bundled webview agent asset; null if missing (see loadAgentScript)
    private var agentScript: AgentScript? = null
    /**
     * Tracked apart from agentScript so a null result is cached too.
     */
    private var agentScriptLoaded = false

    // WebView injection bundle created from the loaded agent script; null if script unavailable
    private var agentBundle: WebViewInjector? = null
    private var agentBundleResolved = false
    @Volatile
    private var throttle: WebViewSnapshotCache? = null
    @Volatile
    private var occlusionController: FrameSyncManager? = null
    @Volatile
    private var contentTracker: RequestTracker? = null
    @Volatile
    private var occlusionPipeline: WebViewOcclusionScanner? = null
    @Volatile
    private var timer: LayoutCache? = null

    companion object {
        @Volatile
        private var instance: OcclusionManager? = null
        private val instanceLock = ReentrantLock()

        /**
         * Fast path reads the volatile without locking; the locked recheck ensures only one
         * instance is ever constructed.
         */
        fun getInstance(): OcclusionManager {
            instance?.let { return it }
            return instanceLock.withLock {
                instance ?: OcclusionManager().also { instance = it }
            }
        }
    }

    /**
     * Cache budget in bytes: the smaller of three screen-sized 4-byte-per-pixel frames
     * and a twentieth of the available memory, capped at 100 MB.
     */
    private fun computeCacheBudget(context: Context): Long {
        // Example: 1080 x 2400 screen is 10,368,000 bytes per frame, 31,104,000 for three; with
        // 3072 MB available, 3072 / 20 = 153 MB, capped to 100 MB (104,857,600), so the budget is
        // 31,104,000.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val dm = context.resources.displayMetrics
        val frameBytes = (dm.widthPixels * dm.heightPixels * 4).toLong()
        // Integer division in whole MB: under 20 MB available yields a budget of 0.
        val ramCap = minOf(100L, (mi.availMem / (1024 * 1024)) / 20) * 1024 * 1024
        return minOf(frameBytes * 3, ramCap)
    }

    private fun getOrCreateThrottle(): WebViewSnapshotCache? {
        // Flag checked on every call; when off this returns null even if a cache was created
        // earlier.
        if (!FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) return null
        return throttle ?: lock.withLock {
            throttle ?: WebViewSnapshotCache(1000L, 5).also { throttle = it }
        }
    }

    /**
     * Whether any occlusion content is present. Answers true when the SDK state
     * says so or cannot be read.
     */
    private fun hasAnyOcclusionContent(): Boolean {
        return try {
            val sdk = ScreenshotModule.getInstance()
            // Kill switch or restricted device reports content as present without asking the cache
            // or controller; so does any exception below.
            if (sdk.remoteConfig.isKillSwitched || sdk.deviceState.isRestricted) return true
            (throttle?.hasLiveEntries() ?: false) ||
                (occlusionController?.hasArmedOverlay() ?: false)
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Attaches the occlusion overlay to the decor view.
     */
    fun applyDecorOcclusion(decorView: ViewGroup) {
        getOrCreateOcclusionController()?.attachOverlay(decorView)
    }

    /**
     * Returns the CaptureManager managing the final occlusion overlay UI and
     * coordination logic.
     */
    fun getOverlayController(context: Context): CaptureManager {
        // Built once; reset() clears it so the next call rebuilds it from fresh components.
        if (overlayController == null) {
            val slot = ScreenshotModule.getInstance()
            val occlusionChecker = OcclusionChecker.FACTORY.create(slot.licenseKey, slot.appKey)
            val overlayFilter = ViewOcclusionCoordinator(
                getOcclusionFilter(), slot.eventSink, slot.remoteConfig, slot.licenseKey, getOcclusionPipeline()
            )
            
            overlayController = CaptureManager(
                getOcclusionHandler(context),
                occlusionChecker,
                overlayFilter
            )
        }
        return overlayController!!
    }

    fun getOcclusionHandler(context: Context): CaptureOrchestrator {
        if (occlusionHandler == null) {
            val baseConfig = settings ?: OrchestratorConfig()
            // settings is shared: each getter copies it and adds its own overrides. The config
            // passed below includes scroll delta compensation only if getScrollController ran
            // before this call.
            val config = baseConfig.copy(
                enableFallback = true,
                maxPoolSizeBytes = computeCacheBudget(context),
                enableOcclusionProcessing = true
            )
            // Stored before the getters below run, so getScrollController copies these overrides.
            settings = config

            val slot = ScreenshotModule.getInstance()
            occlusionHandler = CaptureOrchestrator(
                getPluginBridge(context),
                getScrollController(context),
                getMemoryGuard(context),
                getMetricsSink(),
                config,
                getOcclusionFilter(),
                slot.eventSink,
                slot.remoteConfig,
                slot.licenseKey,
                getOcclusionPipeline(),
                getOrCreateOcclusionController()
            )
        }
        return occlusionHandler!!
    }

    fun getPluginBridge(context: Context): CaptureConfigResolver {
        if (bridge == null) {
            bridge = CaptureConfigResolver(
                context.applicationContext, getMetricsSink()
            )
        }
        return bridge!!
    }

    fun getScrollController(context: Context): CaptureStrategySelector {
        if (scrollController == null) {
            val base = settings ?: OrchestratorConfig()
            val config = base.copy(
                enableFallback = true,
                enableScrollDeltaCompensation = FeatureFlags.isEnabled("scroll_delta_compensation")
            )
            settings = config

            scrollController = CaptureStrategySelector(
                getPluginBridge(context),
                getMetricsSink(),
                config
            )
        }
        return scrollController!!
    }

    fun getMemoryGuard(context: Context): FrameCaptureSession {
        if (memoryGuard == null) {
            val cacheBudgetBytes = computeCacheBudget(context)
            memoryGuard = FrameCaptureSession(
                cacheBudgetBytes, getMetricsSink(), context
            )
        }
        return memoryGuard ?: FrameCaptureSession(0, getMetricsSink(), context)
    }

    fun getMetricsSink(): CaptureReporter {
        if (metricsSink == null) {
            metricsSink = FrameCaptureMetrics()
        }
        return metricsSink!!
    }

    /**
     * Loads and caches the agent JS from assets on the first call; null if it can't be read.
     */
    fun loadAgentScript(context: Context): AgentScript? {
        // Marked loaded before reading, so a failed read is not retried; reset() does not clear
        // this flag.
        if (!agentScriptLoaded) {
            agentScriptLoaded = true
            agentScript = try {
                val stream = context.assets.open("uxcam/uxcam_webview_agent.js")
                // use closes the reader and stream even if reading throws.
                val content = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                AgentScript(content)
            } catch (_: Throwable) {
                null
            }
        }
        return agentScript
    }

    /** Returns the lazily created [LayoutCache]. */
    fun getTimer(): LayoutCache = timer ?: lock.withLock {
        timer ?: LayoutCache().also { timer = it }
    }

    /** Returns agent injection bundle from the loaded script. */
    fun getAgentBundle(context: Context): WebViewInjector? {
        if (!agentBundleResolved) {
            // Resolved once; if the script is null the bundle stays null for this manager's
            // lifetime.
            agentBundleResolved = true
            val script = loadAgentScript(context)
            agentBundle = script?.let { WebViewInjector(it) }
        }
        return agentBundle
    }

fun getOcclusionPipeline(): WebViewOcclusionScanner? {
        if (!FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) return null
        // ReentrantLock lets getOrCreateThrottle take the same lock again from inside this block.
        return occlusionPipeline ?: lock.withLock {
            occlusionPipeline ?: WebViewOcclusionScanner(
                timeoutMillis = 400L,
                store = getOrCreateThrottle()
            ).also { occlusionPipeline = it }
        }
    }

    fun getContentTracker(): RequestTracker =
        contentTracker ?: lock.withLock {
            contentTracker ?: RequestTracker().also { contentTracker = it }
        }

fun getOcclusionFilter(): OcclusionRenderer? = occlusionFilter ?: lock.withLock {
        occlusionFilter ?: CaptureSessionFactory.create(
                telemetry = getMetricsSink(),
                OcclusionConfig.FACTORY.create()
        ).also { occlusionFilter = it }
    }

    /** Gets or creates the occlusion controller instance (requires flag enabled). */
    fun getOrCreateOcclusionController(): FrameSyncManager? {
        // Checked on every call: turning the flag off makes isOccluded return true and
        // requestRefresh do nothing even if a controller exists.
        if (!FeatureFlags.isEnabled("marker_based_occlusion")) return null
        return occlusionController ?: lock.withLock {
            occlusionController ?: FrameSyncManager(
                scanner = BandDetector(BandConfig()),
                manager = TimestampWindow(),
                stateTracker = getOrCreateThrottle(),
                metricsCollector = getMetricsSink(),
                renderCheck = ::hasAnyOcclusionContent,
                timerProvider = { getTimer() },
                tracker = { getContentTracker() },
                diagnosticsEnabled = {
                    FeatureFlags.isEnabled("webview_occlusion_diagnostics")
                },
            ).also { occlusionController = it }
        }
    }

    /**
     * Whether the view is occluded; true when marker-based occlusion is off.
     */
    fun isOccluded(view: View?): Boolean {
        // With no controller every view, including null, counts as occluded.
        val controller = getOrCreateOcclusionController() ?: return true
        return controller.isOccluded(view)
    }

    /** Forwards to the occlusion controller, if it is enabled. */
    fun requestRefresh() {
        getOrCreateOcclusionController()?.snapshotCounts()
    }

    /** Returns the current FrameSyncManager without creating it, or null. */
    fun getOcclusionController(): FrameSyncManager? = occlusionController

    /** Returns the current snapshot cache as a [MarkerSource], or null. */
    fun getThrottleHandle(): MarkerSource? = throttle

    /**
     * Clears caches, controller references, and content tracker state.
     */
    fun reset() {
        // Live components are released before their references are dropped; memoryGuard and
        // occlusionHandler are dropped without a release call.
        bridge?.reset()
        scrollController?.release()
        overlayController?.cancelAll()
        throttle?.invalidateAll()

        bridge = null
        scrollController = null
        memoryGuard = null
        occlusionHandler = null
        overlayController = null
        // Next getter starts again from a default OrchestratorConfig.
        settings = null

        // Capture the controller before clearing it under the lock so it can be reset outside the lock.
        val ctrl = occlusionController
        lock.withLock {
            occlusionFilter = null
            occlusionPipeline = null
            throttle = null
            occlusionController = null
            // The timer is cleared but kept, so getTimer returns the same instance; the content
            // tracker is replaced on next use.
            timer?.clear()
            contentTracker = null
        }
        ctrl?.reset()
        GeometryDefaults.reset()
    }
}
