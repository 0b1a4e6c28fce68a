package app.session

import com.uxcam.screenaction.log.Verbose

/**
 * The time the app spent in a short break, at the point the recording resumes. The first commit
 * has no code that turns it into black frames (FrameScheduler's black-frame switch is never set),
 * so the boundary is logged.
 */
internal object BlackFrameEncoder {
    fun encodeBoundary(durationMs: Long) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            Verbose.logInternal("Black frame boundary of $durationMs ms", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
        }
    }
}
