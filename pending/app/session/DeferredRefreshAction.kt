package app.session

/**
 * Each call passes a new DecorViewProvider for owner to ScreenshotManager.readBooleanOrDefault.
 */
internal class DeferredRefreshAction(val owner: ScreenshotManager) : () -> Boolean {
    override fun invoke(): Boolean {
        return owner.readBooleanOrDefault(true, DecorViewProvider(owner))
    }
}
