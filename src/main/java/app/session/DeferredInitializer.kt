/*
 * Reads a boolean from the screenshot manager, defaulting to false, and passes an auto-tagging
 * check as the callback.
 */
package app.session

internal class DeferredInitializer(
    private val owner: ScreenshotManager
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        val callback = AutoScreenTaggingCheck(this.owner)
        return this.owner.readBooleanOrDefault(false, callback)
    }
}
