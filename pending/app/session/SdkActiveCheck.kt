package app.session

class SdkActiveCheck(private val manager: ScreenshotManager) : () -> Boolean {
    /**
     * True whenever the focus tag limiter's count is not zero.
     */
    override fun invoke(): Boolean =
        (ServiceContainer.getInstance().pipeline as DefaultPipeline).focusTagLimiter.count.get() != 0
}
