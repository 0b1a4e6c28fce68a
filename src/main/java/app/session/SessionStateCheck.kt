package app.session

internal class SessionStateCheck(val owner: ScreenshotManager) : () -> Boolean {

    /**
    * Returns `true` when the position last copied at a draw (startTime) has caught up with position.
    */
    override fun invoke(): Boolean {
        val counters = ServiceContainer.getInstance().defaults.value
        // Two separate reads, so the counters can change between them.
        return counters.startTime.get() == counters.position.get()
    }

}
