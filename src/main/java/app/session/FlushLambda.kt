package app.session

internal class FlushLambda(
    private val manager: ScreenshotManager,
) : () -> Any? {
    /**
     * Reads whether a focus tag is in flight through readBooleanOrDefault, with false as the default.
     */
    override fun invoke(): Any? = manager.readBooleanOrDefault(false, SdkActiveCheck(manager))
}
