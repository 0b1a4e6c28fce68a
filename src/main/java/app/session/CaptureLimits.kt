package app.session

/**
 * The container's capture limits, replaced only as a whole object (ServiceContainer.captureLimits
 * starts at 100, 2000, 100, 20, 1024); the frame timeout is the fallback per-frame budget of
 * ScreenshotConfigFactory.
 */
class CaptureLimits(
    @JvmField val first: Int,
    @JvmField val frameTimeoutMs: Int,
    @JvmField val third: Int,
    @JvmField val fourth: Int,
    @JvmField val fifth: Int,
)
