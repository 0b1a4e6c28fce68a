package app.session

class FlushLambda(
    private val manager: ScreenshotManager,
) : () -> Any? {
    /**
     * Reads sdkDisabled through readBooleanOrDefault, with false as the default.
     */
    override fun invoke(): Any? = manager.readBooleanOrDefault(false) { it.sdkDisabled }
}
