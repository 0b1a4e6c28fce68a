package app.session

import kotlinx.coroutines.flow.first

internal class ScreenFlushLambda(private val owner: LoadRunner) {
    /**
     * Waits for the first lifecycle state that is not Running and returns it.
     */
    suspend operator fun invoke(): Any? =
        owner.lifecycleManager.state.first { it !is RunningState }
}
