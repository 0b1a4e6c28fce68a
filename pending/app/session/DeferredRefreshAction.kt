package app.session

/**
 * Each call passes a new SessionRefreshBlock for owner to SessionController.execute.
 */
class DeferredRefreshAction(val owner: SessionController) : () -> Any? {
    override fun invoke(): Any? {
        return SessionController.execute(owner, true, SessionRefreshBlock(owner))
    }
}
