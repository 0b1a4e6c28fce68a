package app.screenshot

import app.blur.BlurEngine
import app.blur.BlurProcessor
import app.capture.CaptureReporter
import app.privacy.SensitiveRegistry
import app.privacy.SensitiveViewRegistry
import app.session.BackendSessionStore
import app.transition.ScreenSnapshotStore
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import com.uxcam.screenshot.ai.ScreenshotFallbackAITextOcclusionEngine
import occlusion.ComposeOcclusionRepository
import occlusion.FrameCaptureMetrics
import occlusion2.OcclusionStore
import occlusion2.ScreenRuleStore
import rules.OcclusionRulesRepository
import screenshot.ScreenshotStateHolder

/** Screenshot-side state shared with the session lifecycle and the capture's occlusion renderer. */
class ScreenshotModule {
    private val shortBreakController = ShortBreakController()

    fun getShortBreakController(): ShortBreakController = shortBreakController

    // What the occlusion renderer masks (CaptureSessionFactory) and the session feeds.
    val sensitiveViewRegistry: SensitiveRegistry by lazy { SensitiveViewRegistry() }
    val composeOcclusionRepository = ComposeOcclusionRepository()
    val screenshotStateHolder = ScreenshotStateHolder()
    val occlusionRulesRepository by lazy { OcclusionRulesRepository(occlusionStore) }
    val aiTextEngine: AITextOcclusionEngine? = ScreenshotFallbackAITextOcclusionEngine()
    val blurEngine: BlurEngine = BlurProcessor()
    val rectProvider = CaptureRectProvider()

    /** Capture events of the occlusion pipeline. */
    val eventSink: CaptureReporter = FrameCaptureMetrics()
    val remoteConfig = OcclusionRemoteConfig()
    val deviceState = DeviceState()

    @Volatile
    var appKey: String? = null

    @Volatile
    var licenseKey: String? = null

    private val screenSnapshots = ScreenSnapshotStore()

    /** The current screen (name, transition gate) the renderer looks occlusion rules up for. */
    internal fun screenshotRepository(): ScreenSnapshotStore = screenSnapshots

    private val occlusionStore: OcclusionStore by lazy { ScreenRuleStore() }
    private val layoutTracker = LayoutTracker()
    private val textOcclusion = TextFieldOcclusion()

    /** Builds the screen occlusion rule store if nothing has read it yet. */
    internal fun ensureInit() {
        occlusionStore
    }

    /** The screen occlusion rules by screen name (the verified settings' rule cache fills it). */
    internal fun occlusionStore(): OcclusionStore = occlusionStore

    /** The window roots last collected for a gesture. */
    fun layoutTracker(): LayoutTracker = layoutTracker

    /** The display size, read through the application context. */
    fun displayInfo(): DisplayInfo = DisplayInfo(
        checkNotNull(BackendSessionStore.getContext()) { "Application context unavailable for the display size" }
    )

    /** Occlusion of a text field a gesture lands on. */
    internal fun textOcclusion(): TextFieldOcclusion = textOcclusion

    companion object {
        @Volatile
        private var instance: ScreenshotModule? = null

        @JvmStatic
        fun getInstance(): ScreenshotModule =
            instance ?: synchronized(this) { instance ?: ScreenshotModule().also { instance = it } }
    }

    private val screenCaptureSettings = ScreenCaptureSettings()

    fun screenCaptureSettings(): ScreenCaptureSettings = screenCaptureSettings
}

/** Whether a short break (the app briefly in background) is allowed and whether one is running. */
class ShortBreakController {
    @Volatile
    var isAllowed = false
        private set

    @Volatile
    var isActive = false
        private set

    fun setShortBreakAllowed(allowed: Boolean) {
        isAllowed = allowed
    }

    fun setShortBreakActive(active: Boolean) {
        isActive = active
    }
}

/**
 * Remote kill switch of the WebView occlusion pipeline: while set, occlusion content always counts
 * as present, and the frame lock and page agents are not used (WebViews are covered).
 */
class OcclusionRemoteConfig {
    @Volatile
    var isKillSwitched = false
}

/** Whether this device is restricted, so occlusion content always counts as present. */
class DeviceState {
    @Volatile
    var isRestricted = false
}
