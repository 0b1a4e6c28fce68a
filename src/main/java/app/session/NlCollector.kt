package app.session

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the scheduler's pending release.
 */
internal class NlCollector(private val source: FrameScheduler) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is not used; each invocation calls releasePending once and returns after it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        source.releasePending()
    }
}
