package app.timing

import app.processing.ProcessingClock

/** Holds the clock of the session that is running, or null between sessions. */
object MainThreadPoster {
    @Volatile
    @JvmStatic
    var sessionClock: ProcessingClock? = null
        private set

    @JvmStatic
    fun setSessionClock(clock: ProcessingClock?) {
        sessionClock = clock
    }
}
