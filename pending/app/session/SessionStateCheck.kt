package app.session

class SessionStateCheck(val owner: ScreenshotManager) : () -> Boolean {

    /**
    * Returns `true` when the processed count has caught up with the enqueued count.
    */
    override fun invoke(): Boolean {
        val counters = ServiceContainer.getInstance().playbackCounters
        // Two separate reads, so the counters can change between them.
        return counters.processed.get() == counters.enqueued.get()
    }

}
