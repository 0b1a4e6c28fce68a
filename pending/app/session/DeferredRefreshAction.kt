package app.session

/**
 * Each call passes a new SessionRefreshBlock for owner to ScreenshotManager.execute.
 */
internal class DeferredRefreshAction(val owner: ScreenshotManager) : () -> Any? {
    override fun invoke(): Any? {
        return ScreenshotManager.execute(owner, true, SessionRefreshBlock(owner))
    }
}
