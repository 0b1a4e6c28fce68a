package app.screenshot

import app.session.BackendSessionStore
import occlusion2.OcclusionStore
import occlusion2.ScreenRuleStore

/** Screenshot-side state shared with the session lifecycle. */
class ScreenshotModule {
    private val shortBreakController = ShortBreakController()

    fun getShortBreakController(): ShortBreakController = shortBreakController

    private val occlusionStore: OcclusionStore = ScreenRuleStore()
    private val layoutTracker = LayoutTracker()
    private val textOcclusion = TextFieldOcclusion()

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
