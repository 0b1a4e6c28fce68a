package app.session

import app.processing.ProcessingClock

/**
 * Adapter that exposes a [SessionClock] as a [ProcessingClock].
 */
internal class SessionClockAdapter(private val sessionClock: SessionClock) : ProcessingClock {
    override val isActive: Boolean get() = sessionClock.running
    /**
     * Milliseconds become fractional seconds, so 1500 ms reads as 1.5.
     */
    override val elapsedSeconds: Float get() = sessionClock.elapsedMillis() / 1000f
}
