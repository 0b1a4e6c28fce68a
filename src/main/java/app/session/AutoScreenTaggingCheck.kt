/*
 * Returns the automatic screen name tagging flag, read again from the current config on every
 * call.
 */
package app.session

internal class AutoScreenTaggingCheck(private val owner: ScreenshotManager) : Function0<Boolean> {
    override fun invoke(): Boolean {
        val runtime = ServiceContainer.getInstance()
        val config = runtime.getConfigHolder().config
        return config.isAutomaticScreenNameTaggingEnabled
    }
}
