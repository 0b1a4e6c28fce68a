package app.session

/** The container's wall clock: the TimeSource that Backstop and the session coordinator read. */
class DefaultTimeSource : TimeSource {
    override fun getTimeMillis(): Long = System.currentTimeMillis()
}
