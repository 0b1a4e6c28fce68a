package app.session

import com.uxcam.screenaction.log.Verbose

/**
 * Marks in the recording the time the app spent in a short break (black frames of that length).
 * The frame pipeline (FrameScheduler's black frames) is not in the build yet, so for now the
 * boundary is only logged.
 */
internal object BlackFrameEncoder {
    fun encodeBoundary(durationMs: Long) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            Verbose.logInternal("Black frame boundary of $durationMs ms", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
        }
    }
}
