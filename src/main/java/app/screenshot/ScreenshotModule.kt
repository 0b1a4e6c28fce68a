package app.screenshot

/** Screenshot-side state shared with the session lifecycle. */
class ScreenshotModule {
    private val shortBreakController = ShortBreakController()

    fun getShortBreakController(): ShortBreakController = shortBreakController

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
