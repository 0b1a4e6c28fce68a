/*
 * Reports the SDK as active while the screen capturer's focus-tag count is nonzero.
 */
package app.session

internal class SdkActiveCheck(private val manager: ScreenshotManager) : () -> Boolean {
    override fun invoke(): Boolean =
        ServiceContainer.getInstance().getScreenCapturer().focusTagLimiter.count.get() != 0
}
