/*
 * Suspend callable that ignores its scope and calls the scheduler's drainAt with the stored delay.
 */
package app.session

import kotlinx.coroutines.CoroutineScope

internal class DelayedRecordingStart(
    private val owner: FrameScheduler,
    private val delayMillis: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.drainAt(delayMillis)
    }
}
