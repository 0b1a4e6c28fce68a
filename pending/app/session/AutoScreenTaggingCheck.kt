package app.session

internal class AutoScreenTaggingCheck(private val owner: SessionController) : Function0<Boolean> {
    override fun invoke(): Boolean {
        val runtime = ServiceContainer.getInstance()
        val timer = runtime.timer
        // Assumes the runtime timer is a UxConfigHolder; otherwise this cast throws
        // ClassCastException.
        val config = (timer as UxConfigHolder).config
        return config.isAutomaticScreenNameTaggingEnabled
    }
}
