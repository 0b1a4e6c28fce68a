package app.session

/**
 * Each call passes a new DecorViewProvider for owner to ScreenshotManager.readBooleanOrDefault.
 */
internal class DeferredRefreshAction(val owner: ScreenshotManager) : () -> Boolean {
    override fun invoke(): Boolean {
        // A non-Boolean answer makes the cast throw, which reads as the default.
        return owner.readBooleanOrDefault(true) { DecorViewProvider(owner)() as Boolean }
    }
}
