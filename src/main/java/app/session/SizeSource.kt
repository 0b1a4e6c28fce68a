package app.session

/** The current size in bytes of what a log level filter watches (the session's debug log). */
interface SizeSource {
    fun size(): Long
}
