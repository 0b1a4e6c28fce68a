/*
 * Suspend continuation calling tryStartSession with start-event capture rearming off, returning
 * its Boolean.
 */
package app.session

class SuspendableContinuation(
    private val timedDelayer: TimedDelayer,
) : SuspendContinuation {
    override suspend fun run(): Boolean = timedDelayer.tryStartSession(rearmStartEventCapture = false)
}
